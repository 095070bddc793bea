// Stand-in for Minecraft: a world that blocks can be read from (a level, or a chunk's owner).
package net.minecraft.world.level;

public interface BlockGetter {
}
