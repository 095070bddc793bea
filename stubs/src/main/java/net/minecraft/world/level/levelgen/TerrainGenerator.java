// Stand-in for Minecraft: a plain seeded terrain generator for the stand-in server and client
// (hills of layered value noise, water below sea level, trees with leaves over the ground, snow on
// high ground and now and then on leaves).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

public final class TerrainGenerator {

    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    public static final int SEA_LEVEL = 63;
    /** Ground at or above this height is snow. */
    public static final int SNOW_LINE = 122;

    private final long seed;

    public TerrainGenerator(long seed) {
        this.seed = seed;
    }

    /** The ground height at a block column: three octaves of noise around sea level. */
    public int surfaceY(int x, int z) {
        double h = 64 + 58 * noise(x / 384.0, z / 384.0, 1)
                + 18 * noise(x / 96.0, z / 96.0, 2)
                + 4 * noise(x / 20.0, z / 20.0, 3);
        return (int) Math.floor(h);
    }

    public LevelChunk generate(int cx, int cz) {
        LevelChunk chunk = new LevelChunk(new ChunkPos(cx, cz), MIN_Y, HEIGHT);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = (cx << 4) + lx;
                int z = (cz << 4) + lz;
                int h = surfaceY(x, z);
                boolean beach = h <= SEA_LEVEL + 1;
                fill(chunk, lx, lz, MIN_Y, h - 4, Blocks.STONE);
                fill(chunk, lx, lz, h - 3, h - 1, beach ? Blocks.SAND : Blocks.DIRT);
                fill(chunk, lx, lz, h, h, beach ? Blocks.SAND : h >= SNOW_LINE ? Blocks.SNOW_BLOCK : Blocks.GRASS_BLOCK);
                fill(chunk, lx, lz, h + 1, SEA_LEVEL, Blocks.WATER);
                // One tree in about 240 grass columns, kept 2 blocks inside the chunk so that its
                // crown never crosses into a neighbour.
                long r = hash(x, z, 4);
                if (!beach && h < SNOW_LINE && lx >= 2 && lx <= 13 && lz >= 2 && lz <= 13
                        && Math.floorMod(r, 240) == 0) {
                    tree(chunk, lx, lz, h, Math.floorMod(r >> 8, 5) == 0 || h > SNOW_LINE - 16);
                }
            }
        }
        return chunk;
    }

    /** Trunk of 5 logs; a 5x5 crown of two layers, a 3x3 crown of two above; snow on top if asked. */
    private static void tree(LevelChunk chunk, int lx, int lz, int h, boolean snowy) {
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                boolean inner = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                if (!inner && Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                    continue;
                }
                int top = inner ? h + 7 : h + 5;
                fill(chunk, lx + dx, lz + dz, h + 4, top, Blocks.OAK_LEAVES);
                if (snowy) {
                    fill(chunk, lx + dx, lz + dz, top + 1, top + 1, Blocks.SNOW);
                }
            }
        }
        fill(chunk, lx, lz, h + 1, h + 5, Blocks.OAK_LOG);
    }

    private static void fill(LevelChunk chunk, int lx, int lz, int y0, int y1, Block block) {
        for (int y = y0; y <= y1; y++) {
            chunk.setBlockState(lx, y, lz, block.defaultBlockState());
        }
    }

    /** Smooth value noise in -1..1 on a unit lattice, one independent field per octave. */
    private double noise(double x, double z, int octave) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = lattice(x0, z0, octave) + (lattice(x0 + 1, z0, octave) - lattice(x0, z0, octave)) * fx;
        double b = lattice(x0, z0 + 1, octave)
                + (lattice(x0 + 1, z0 + 1, octave) - lattice(x0, z0 + 1, octave)) * fx;
        return a + (b - a) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private double lattice(int x, int z, int octave) {
        return (hash(x, z, octave) >>> 11) / (double) (1L << 53) * 2 - 1;
    }

    /** A well-mixed 64-bit hash of a lattice point, the octave and the seed. */
    private long hash(int x, int z, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L + salt;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
