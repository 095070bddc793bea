package dev.decimate.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the camera's private {@code position} field.
 */
@Mixin(Camera.class)
public interface CameraAccessor {

	/**
	 * The string must match the private field name in Camera.
	 */
	@Accessor("position")
	Vec3 decimate$getPosition();
}
