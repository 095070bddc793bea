// Stand-in for Minecraft: the status effects whose fog the mod leaves alone.
package net.minecraft.world.effect;

public final class MobEffects {

    private MobEffects() {}

    public static final String BLINDNESS = "minecraft:blindness";
    public static final String DARKNESS = "minecraft:darkness";
}
