package dev.decimate.extract;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;
import dev.decimate.data.HeightDataChunk;
import dev.decimate.mesh.QuadtreeMesher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Folds loaded chunks into {@link dev.decimate.data.HeightDataChunk} and
 * keeps the mesher centred on the player.
 *
 * <p>It reads each chunk's heightmaps directly off the {@link ChunkAccess}:
 * for chunks the client loads, and, through {@link ServerSurfaceSource}, for
 * chunks requested on the integrated server.</p>
 */
public final class SurfaceExtractor {

    /**
     * Material id for snow lying on leaves; outside the range of
     * {@link net.minecraft.world.level.material.MapColor} ids.
     */
    public static final int MATERIAL_SNOWY_LEAVES = 64;

    private final HeightDataChunk cache;
    private final QuadtreeMesher mesher;

    /** Reused for every block query: zero per-column allocation. */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private Object lastLevel;
    private int pruneCountdown;

    // Per-chunk column buffers, reused across every write.
    private final int[] canopyBuf = new int[256];
    private final int[] groundBuf = new int[256];
    private final int[] materialBuf = new int[256];
    private final int[] lightBuf = new int[256];

    private boolean heightLogged;

    public SurfaceExtractor(HeightDataChunk cache, QuadtreeMesher mesher) {
        this.cache = cache;
        this.mesher = mesher;
    }

    public void register() {
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            // Reference comparison: any new level object resets the cache, including the first one
            // after forgetLevel.
            if (level != lastLevel) {
                // New dimension/world: old heights must not bleed across.
                DecimateClient.reset();
                lastLevel = level;
            }
            write(level, chunk, level.getMinY());
        });

        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> {
            // Deliberately no-op: columns are retained past unload.
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    /** Forget the level after a disconnect; the next world gets a clean slate. */
    public void forgetLevel() {
        lastLevel = null;
    }

    private void tick(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        int pcx = mc.player.getBlockX() >> 4;
        int pcz = mc.player.getBlockZ() >> 4;

        // Keep the mesher centred on the player's chunk.
        mesher.setCamera(pcx, pcz);

        // Every 40 ticks, drop cached chunks beyond the cache radius.
        if (--pruneCountdown <= 0) {
            pruneCountdown = 40;
            synchronized (cache) {
                // Prunes to the full cache radius, not the current draw radius.
                cache.removeOutside(pcx, pcz, HeightDataChunk.RADIUS);
            }
        }
    }

    public void write(BlockGetter level, ChunkAccess chunk, int minY) {
        ChunkPos pos = chunk.getPos();
        int bx = pos.getMinBlockX();
        int bz = pos.getMinBlockZ();
        // The arithmetic shift floors negative coordinates: bx = -16 gives cx = -1.
        int cx = bx >> 4;
        int cz = bz >> 4;

        if (!heightLogged) {
            heightLogged = true;
            DecimateClient.LOG.debug("Decimate world height: minY={} height={}",
                    minY, chunk.getHeight());
        }

        Heightmap.Types groundType = DecimateConfig.GROUND_USES_NO_LEAVES
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                : Heightmap.Types.MOTION_BLOCKING;

        // Heights are encoded relative to base: the lowest ground height over
        // the chunk's non-empty columns.
        int base = Integer.MAX_VALUE;
        for (int idx = 0; idx < 256; idx++) {
            int lx = idx & 15;
            int lz = idx >> 4;
            int canopyY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            // Ground is capped at the canopy so the ground plane never rises above it.
            int groundY = Math.min(chunk.getHeight(groundType, lx, lz), canopyY);

            int material = 0;
            int light = 0;
            // Columns below minY keep material 0 and light 0 and are left out of base.
            if (canopyY >= minY) {
                // Material comes from the topmost block itself.
                cursor.set(bx + lx, canopyY, bz + lz);
                BlockState state = chunk.getBlockState(cursor);
                material = state.getMapColor(level, cursor).id;

                // A snow layer resting on leaves gets its own material id.
                if (state.is(Blocks.SNOW) && canopyY > minY) {
                    cursor.set(bx + lx, canopyY - 1, bz + lz);
                    if (chunk.getBlockState(cursor).is(BlockTags.LEAVES)) {
                        material = MATERIAL_SNOWY_LEAVES;
                    }
                }
                // High nibble is set to 0xF; in the first four bytes putBase later replaces it
                // with base bits.
                light = 0xF0 | (state.getLightEmission() & 0xF);

                if (groundY < base) {
                    base = groundY;
                }
            }
            canopyBuf[idx] = canopyY;
            groundBuf[idx] = groundY;
            materialBuf[idx] = material;
            lightBuf[idx] = light;
        }
        if (base == Integer.MAX_VALUE) {
            // Example: with base 60, canopy 120 encodes as 30. Heights from base + 510 upward
            // clamp to 255, and columns below base clamp to 0.
            base = minY; // all columns empty
        }

        synchronized (cache) {
            cache.setMinY(minY);
            int slot = cache.beginWrite(cx, cz);
            // finally always returns seq to even; a slot left odd would make every copyChunk spin
            // out and fail.
            try {
                for (int idx = 0; idx < 256; idx++) {
                    cache.putColumn(
                            slot,
                            idx,
                            HeightDataChunk.encodeY(canopyBuf[idx], base),
                            HeightDataChunk.encodeY(groundBuf[idx], base),
                            materialBuf[idx],
                            lightBuf[idx]
                   );
                }
                // base last: putColumn rewrites the light bytes that carry it
                cache.putBase(slot, base);
            } finally {
                cache.endWrite(slot);
            }
        }
        // Called outside the cache lock.
        mesher.markDirty(cx, cz);
    }

}
