// Stand-in for Fabric Loader: the client entrypoint type named in fabric.mod.json.
package net.fabricmc.api;

/** A mod's client entrypoint; the loader calls it once when the game starts. */
public interface ClientModInitializer {

    void onInitializeClient();
}
