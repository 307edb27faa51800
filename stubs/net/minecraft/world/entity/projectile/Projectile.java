// Stand-in for the game (Minecraft): only the type that the mod tests for.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
}
