/*
 * Checks how entity joins become client and server pressure. For each kind it finds the exact
 * count at which a burst reaches client level 1. It then checks that joins on the measured
 * server's level raise only server pressure, while joins on another server's level raise nothing.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pauc.pain_au_choc.TestSettings.load;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class EntityJoinTest {
	/**
	 * A LivingEntity that is also an Enemy, whose threshold differs from a plain LivingEntity's.
	 */
	private static final class Zombie extends LivingEntity implements Enemy {
	}

	/**
	 * Resets the event controller, posts the burst, then runs one client tick, so each call
	 * measures that burst alone, starting from zero.
	 */
	private static void join(int count, Supplier<Entity> kind, Level level) {
		RuntimeEventPressureController.reset();
		for (int i = 0; i < count; i++) {
			RuntimeEventPressureController.onEntityJoinLevel(new EntityJoinLevelEvent(kind.get(), level));
		}
		RuntimeEventPressureController.onClientTick();
	}

	@Test
	void joinsWeighBurstsByEntityKindOnTheClientAndTheMeasuredServer() throws Exception {
		load();
		Level clientLevel = new Level(true);
		// The fewest joins of each kind whose spawn score, decayed once, reaches level 1 (16).
		Object[][] cases = {
			{8, (Supplier<Entity>) Projectile::new},
			{10, (Supplier<Entity>) Zombie::new},
			{27, (Supplier<Entity>) Player::new},
			{16, (Supplier<Entity>) LivingEntity::new},
			{39, (Supplier<Entity>) Entity::new},
		};
		for (Object[] kindCase : cases) {
			int count = (Integer) kindCase[0];
			@SuppressWarnings("unchecked")
			Supplier<Entity> kind = (Supplier<Entity>) kindCase[1];
			// One join short must stay at 0 and the full count must reach 1, which pins the count
			// as the exact threshold.
			join(count - 1, kind, clientLevel);
			assertEquals(0, RuntimeEventPressureController.getClientPressureLevel(), kind.get().getClass().getName());
			join(count, kind, clientLevel);
			assertEquals(1, RuntimeEventPressureController.getClientPressureLevel(), kind.get().getClass().getName());
			// Joins on a client level never reach the server score.
			assertEquals(0, RuntimeEventPressureController.getServerPressureLevel());
		}

		// On the measured server's level a join adds 55% of its weight to the server spike score.
		MinecraftServer server = new MinecraftServer();
		// Makes this server the measured one, so joins on its levels count as server joins.
		IntegratedServerLoadController.onServerTick(server, 1.0f);
		join(9, Projectile::new, new ServerLevel(server));
		assertEquals(0, RuntimeEventPressureController.getServerPressureLevel());
		// 10 projectiles reach server level 1 where 9 do not.
		join(10, Projectile::new, new ServerLevel(server));
		assertEquals(1, RuntimeEventPressureController.getServerPressureLevel());
		assertEquals(0, RuntimeEventPressureController.getClientPressureLevel());
		// Another server's level is not the measured one, so even 100 joins add nothing to either
		// score.
		join(100, Projectile::new, new ServerLevel(new MinecraftServer()));
		assertEquals(0, RuntimeEventPressureController.getPressureLevel());
	}
}
