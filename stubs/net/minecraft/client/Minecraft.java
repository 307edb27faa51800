// Stand-in for the game (Minecraft): the client, with only the two counts that the mod reads.
package net.minecraft.client;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	/** Chunk sections waiting to be built. */
	public int chunkSectionsToBuild;
	/** Live particles. */
	public int particleCount;

	public static Minecraft getInstance() {
		return INSTANCE;
	}
}
