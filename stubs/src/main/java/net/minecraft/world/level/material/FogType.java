// Stand-in for Minecraft: what the camera is in, which picks the kind of fog.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, ATMOSPHERIC
}
