// Stand-in for Minecraft: what players on both sides share, a level, a position and a rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    /** Eye height above the feet, as for a standing player. */
    public static final double EYE_HEIGHT = 1.62;

    private final Level level;
    private double x;
    private double y;
    private double z;
    /** Yaw (0 faces +Z) and pitch (positive looks down), in degrees. */
    public float yRot;
    public float xRot;

    protected Entity(Level level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** The eye position; the stand-in does not interpolate between ticks. */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(x, y + EYE_HEIGHT, z);
    }
}
