// Stand-in for Minecraft: the heightmap kinds, each a rule for which block counts as a column's top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {

    private Heightmap() {}

    public enum Types {
        /** Any block but air: leaves, snow layers and water included. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING(s -> s.getBlock().blocksMotion),
        /** As MOTION_BLOCKING, leaves left out: the ground beneath a tree's crown. */
        MOTION_BLOCKING_NO_LEAVES(s -> s.getBlock().blocksMotion && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public boolean counts(BlockState state) {
            return counts.test(state);
        }
    }
}
