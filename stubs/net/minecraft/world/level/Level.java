// Stand-in for the game (Minecraft): only the members that the mod calls.
package net.minecraft.world.level;

public class Level {
	private final boolean clientSide;

	public Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	/** The game's obfuscated name of isClientSide(). */
	public boolean m_5776_() {
		return clientSide;
	}
}
