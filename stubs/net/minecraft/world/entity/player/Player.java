// Stand-in for the game (Minecraft): only the type that the mod tests for.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
}
