// Stand-in for Minecraft: the client's connection to the world it plays in.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
