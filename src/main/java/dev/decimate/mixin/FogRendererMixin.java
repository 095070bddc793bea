package dev.decimate.mixin;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pushes vanilla's fog out so the LOD terrain fades smoothly: every start/end distance is raised
 * to at least the configured {@code fogStartBlocks} / {@code fogEndBlocks}, and the computed
 * FogData is handed to the renderer.
 */
@Mixin(value = FogRenderer.class, priority = 500)
public abstract class FogRendererMixin {

	/** True when enabled, in the overworld, and not underwater, in lava, blinded or in darkness. */
	private static boolean decimate$openAir() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (!DecimateConfig.enabled || mc.level == null || p == null) {
			return false;
		}
		// Other dimensions keep vanilla fog.
		if (!mc.level.dimension().equals(Level.OVERWORLD)) {
			return false;
		}
		return !p.isUnderWater()
			&& !p.isInLava()
			&& !p.hasEffect(MobEffects.BLINDNESS)
			&& !p.hasEffect(MobEffects.DARKNESS);
	}

	/**
	 * With require = 0 the game still loads if setupFog does not match. The returned fog data is
	 * handed on but never replaced.
	 */
	@Inject(method = "setupFog", at = @At("RETURN"), require = 0)
	private void decimate$raiseFogBeforeSodium(
		Camera camera,
		int renderDistance,
		DeltaTracker tracker,
		float partial,
		ClientLevel level,
		CallbackInfoReturnable<?> cir
	) {
		if (decimate$openAir()) {
			DecimateClient.RENDERER.pushFogDistances(cir.getReturnValue());
		}
	}

	/** Hands the FogData passed to {@code updateBuffer} to the renderer, leaving it unchanged. */
	@ModifyVariable(method = "updateBuffer", at = @At("HEAD"), argsOnly = true, require = 0)
	private FogData decimate$pushFogData(FogData data) {
		// Every hook calls decimate$openAir itself, so each argument is gated by the same checks
		// on its own.
		if (decimate$openAir()) {
			DecimateClient.RENDERER.pushFogDistances(data);
		}
		return data;
	}

	/**
	 * Raises the environmental fog start (float ordinal 0) and marks the fog as patched. Ordinal 1
	 * is the environmental end, ordinals 2/3 the render distance start/end. All writes are gated
	 * by {@code decimate$openAir()}.
	 */
	@ModifyVariable(method = "updateBuffer", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
	private float decimate$envStart(float original) {
		if (!decimate$openAir()) {
			return original;
		}
		// Set only when this start hook runs in open air. The other three float hooks never set
		// it.
		DecimateClient.fogPatched = true;
		// Math.max only raises the value: a start of 192 with a configured 512 becomes 512, and a
		// start of 600 stays 600.
		return Math.max(original, DecimateConfig.fogStartBlocks());
	}

	@ModifyVariable(method = "updateBuffer", at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0)
	private float decimate$envEnd(float original) {
		return decimate$openAir() ? Math.max(original, DecimateConfig.fogEndBlocks()) : original;
	}

	@ModifyVariable(method = "updateBuffer", at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
	private float decimate$renderDistanceStart(float original) {
		if (!decimate$openAir()) {
			return original;
		}
		return Math.max(original, DecimateConfig.fogStartBlocks());
	}

	@ModifyVariable(method = "updateBuffer", at = @At("HEAD"), argsOnly = true, ordinal = 3, require = 0)
	private float decimate$renderDistanceEnd(float original) {
		return decimate$openAir() ? Math.max(original, DecimateConfig.fogEndBlocks()) : original;
	}
}
