// Stand-in for the game (Minecraft): only the type that the mod tests for.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
