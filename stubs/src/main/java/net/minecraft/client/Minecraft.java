// Stand-in for Minecraft: the client. It opens the window and main target, has the loader start
// the mods, and runs ticks and frames as the game's loop would, firing the Fabric API events.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.standin.ModLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class Minecraft {

    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Camera camera = new Camera();
    public final FogRenderer fogRenderer = new FogRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    /** Sky and fog colour of a clear day. */
    public final Vector4f skyColor = new Vector4f(0.62f, 0.76f, 1f, 1f);
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private Entity cameraEntity;
    private ClientPacketListener connection;

    /** Opens the window and main target, then starts the mods' client entrypoints. */
    public Minecraft(int width, int height) {
        instance = this;
        window = new Window(width, height, "Minecraft (stand-in)");
        mainRenderTarget = new RenderTarget(width, height);
        ModLoader.startClient();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    /** Joins a world: its level and the player, who is the camera entity. */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.connection = new ClientPacketListener();
    }

    /** One client tick; fires END_CLIENT_TICK at its end. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * One frame into the main target: cleared to the sky, fog set up and written to its buffer,
     * then the level render with the camera's state.
     */
    public void renderFrame() {
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainRenderTarget.bindWrite();
        mainRenderTarget.clear(skyColor.x, skyColor.y, skyColor.z);
        if (level == null || cameraEntity == null) {
            return;
        }
        camera.setup(level, cameraEntity, partial);
        int rd = options.getEffectiveRenderDistance();
        FogData fog = fogRenderer.setupFog(camera, rd, deltaTracker, partial, level);
        fogRenderer.updateBuffer(fog, fog.environmentalStart, fog.environmentalEnd,
                fog.renderDistanceStart, fog.renderDistanceEnd);
        CameraRenderState state = new CameraRenderState();
        state.pos = camera.getPosition();
        state.projectionMatrix.setPerspective((float) Math.toRadians(options.fov().get()),
                (float) window.getWidth() / window.getHeight(), 0.05f, rd * 64f);
        state.entityRenderState = new EntityRenderState();
        if (player != null) {
            state.entityRenderState.bob = player.bob;
            state.entityRenderState.backwardsInterpolatedWalkDistance = player.walkDist;
        }
        state.fogData = fog;
        state.fogType = camera.getFluidInCamera();
        // The view is the camera's rotation alone; positions reach the renderer camera-relative.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(cameraEntity.xRot))
                .rotateY((float) Math.toRadians(cameraEntity.yRot + 180f));
        levelRenderer.renderLevel(state, view, skyColor);
    }

    /** Leaves the world: DISCONNECT, then level and player are gone. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        level = null;
        player = null;
        cameraEntity = null;
    }

    /** Shuts the game down: CLIENT_STOPPING, then the window closes. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        window.close();
    }
}
