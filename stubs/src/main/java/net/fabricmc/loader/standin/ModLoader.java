// Stand-in for Fabric Loader: reads the mods' fabric.mod.json files from the class path, names
// their mixin configs and calls their client entrypoints.
package net.fabricmc.loader.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.mixin.Mixins;

public final class ModLoader {

    private static boolean started;

    private ModLoader() {}

    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }

    private static List<String> strings(JsonObject o, String member) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(member)) {
            for (JsonElement e : o.getAsJsonArray(member)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Every mod's "mixins" configs, e.g. ["decimate.mixins.json"]. */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods()) {
            configs.addAll(strings(mod, "mixins"));
        }
        return configs;
    }

    /**
     * Called by the game as it starts: creates each "client" entrypoint and calls
     * onInitializeClient, once for the whole run. Fails if a mixin was not applied to a target that
     * has been loaded by then.
     */
    public static synchronized void startClient() {
        if (started) {
            return;
        }
        started = true;
        ClassLoader game = ClassLoader.getSystemClassLoader();
        try {
            for (JsonObject mod : mods()) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (String name : strings(entrypoints, "client")) {
                    Object entry = Class.forName(name, true, game).getDeclaredConstructor().newInstance();
                    entry.getClass().getMethod("onInitializeClient").invoke(entry);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Client entrypoint failed", e);
        }
        if (Mixins.getUnvisitedCount() > 0) {
            throw new IllegalStateException(Mixins.getUnvisitedCount() + " mixin config(s) never applied");
        }
    }
}
