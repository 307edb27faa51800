// Stand-in for the game (Minecraft): the server, named only by identity.
package net.minecraft.server;

public class MinecraftServer {
}
