/*
 * Checks the standby flag and reason that PauCInteropApi gives an external chunk preloader. It
 * covers yield requests that are named, unnamed and withdrawn, then each condition in turn,
 * showing which reason wins when several hold at once.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class ExternalChunkPreloaderTest {
	/**
	 * The reason is checked first and then used as the message of the standby check.
	 */
	private static void assertPreloader(boolean standby, String reason) {
		assertEquals(reason, PauCInteropApi.getExternalChunkPreloaderReason());
		assertEquals(standby, PauCInteropApi.shouldExternalChunkPreloaderStandby(), reason);
	}

	@Test
	void terrainOwnershipYieldRequestsNamedUnnamedAndWithdrawn() throws Exception {
		load();
		PauCInteropApi.requestTerrainOwnershipYield(true, "other-mod");
		assertTrue(PauCInteropApi.isTerrainOwnershipYieldRequested());
		assertEquals("other-mod", PauCInteropApi.getTerrainOwnershipYieldRequester());
		assertPreloader(false, "pauc_terrain_owner_yield:other-mod");

		// Without a requester, the reason carries "external-requester" in its place.
		PauCInteropApi.requestTerrainOwnershipYield(true);
		assertPreloader(false, "pauc_terrain_owner_yield:external-requester");

		// Withdrawing clears the requester too, and with default settings the preloader goes back
		// to standby.
		PauCInteropApi.requestTerrainOwnershipYield(false);
		assertFalse(PauCInteropApi.isTerrainOwnershipYieldRequested());
		assertNull(PauCInteropApi.getTerrainOwnershipYieldRequester());
		assertTrue(PauCInteropApi.shouldExternalChunkPreloaderStandby());
	}

	@Test
	void standbyAndEachReasonInPriorityOrder() throws Exception {
		load();
		// With defaults nothing yields, so the mod owns terrain and the preloader stands by.
		assertPreloader(true, "pauc_runtime_owner");
		load("lowLatencyMode=true");
		assertPreloader(true, "pauc_low_latency_owner");
		// From here to the emergency, each step adds a condition to those already holding and the
		// reason switches to the new one, so later reasons outrank earlier ones. A first sample of
		// 45 ms is taken as it is, at or over the 40 ms soft threshold, which gives server
		// pressure 1.
		IntegratedServerLoadController.onServerTick(new MinecraftServer(), 45.0f);
		assertPreloader(true, "pauc_server_pressure");
		BottleneckController.recordFrame(25.0f, 20.0f);
		assertPreloader(true, "pauc_cpu_bound");
		// CPU-bound is read straight from the frames, but governor pressure shows only once the
		// governor has ticked.
		RuntimePerformanceGovernor.onClientTick();
		assertPreloader(true, "pauc_governor_pressure");
		LatencyController.recordFrame(40.0f);
		RuntimePerformanceGovernor.onClientTick();
		assertPreloader(true, "pauc_governor_panic");
		// 50 projectile joins in one client tick make a runtime-event emergency.
		for (int i = 0; i < 50; i++) {
			RuntimeEventPressureController.onEntityJoinLevel(new EntityJoinLevelEvent(new Projectile(), new Level(true)));
		}
		RuntimeEventPressureController.onClientTick();
		assertPreloader(true, "pauc_runtime_event_emergency");

		// From here the mod yields terrain and the preloader runs, and each later setting outranks
		// the one before.
		load("externalTerrainOwner=true");
		assertPreloader(false, "pauc_external_terrain_owner");
		load("externalTerrainOwner=true", "fpsStackSafeMode=true");
		assertPreloader(false, "pauc_fps_stack_safe_mode");
		PauCInteropApi.requestTerrainOwnershipYield(true, "other-mod");
		assertPreloader(false, "pauc_terrain_owner_yield:other-mod");
		// The request is withdrawn so the yield does not hide the budget and disabled reasons.
		PauCInteropApi.requestTerrainOwnershipYield(false);
		load("budget=false");
		assertPreloader(false, "pauc_budget_inactive");
		load("enabled=false");
		assertPreloader(false, "pauc_disabled");
	}
}
