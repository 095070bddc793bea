package dev.decimate.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks vanilla's level render: at its start the render target is captured and the camera's fog
 * data patched, at its end the LOD pass is drawn.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	/**
	 * The target is captured on every frame before vanilla draws anything, even when the mod is
	 * disabled. Only the fog patch depends on the dimension.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void decimate$captureTarget(CallbackInfo ci, @Local(argsOnly = true) CameraRenderState cameraState) {
		DecimateClient.RENDERER.captureTarget();
		Minecraft mc = Minecraft.getInstance();
		// Fog data is only patched in the overworld.
		if (mc.level != null && mc.level.dimension().equals(Level.OVERWORLD)) {
			DecimateClient.RENDERER.patchFogData(cameraState);
		}
	}

	/**
	 * Runs at TAIL so the LOD pass draws after vanilla's terrain for the frame.
	 */
	@Inject(method = "renderLevel", at = @At("TAIL"))
	private void decimate$drawLod(
		CallbackInfo ci,
		@Local(argsOnly = true) Matrix4fc view,
		@Local(argsOnly = true) Vector4f fogColor,
		@Local(argsOnly = true) CameraRenderState cameraState
	) {
		Minecraft mc = Minecraft.getInstance();
		if (!DecimateConfig.enabled || mc.level == null || mc.player == null) {
			return;
		}
		if (!mc.level.dimension().equals(Level.OVERWORLD)) {
			return;
		}
		// The eye position uses the partial tick with false, and the renderer below gets the one
		// with true.
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = mc.player.getEyePosition(partial);
		// Math.max(1, ...) avoids dividing by a zero height: 1920 / 0 becomes 1920 / 1.
		float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
		float partialTrue = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
		// Bobbing applies only when enabled and the player is the camera entity.
		DecimateClient.RENDERER.render(
			view,
			cameraState,
			mc.player,
			partialTrue,
			mc.options.bobView().get() && mc.getCameraEntity() == mc.player,
			eye.x,
			eye.y,
			eye.z,
			mc.options.getEffectiveRenderDistance(),
			mc.options.fov().get(),
			aspect,
			fogColor.x,
			fogColor.y,
			fogColor.z
		);
	}
}
