// Stand-in for Minecraft: how far a requested chunk is generated; the stand-in generator always
// finishes a chunk, so every status gives a whole one.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    FEATURES
}
