// Stand-in for Minecraft: the player's video options that the mod reads.
package net.minecraft.client;

public class Options {

    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /** Render distance in chunks. */
    public int renderDistance = 12;

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
