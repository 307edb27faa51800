/*
 * Checks how RuntimeEventPressureController fuses chunk-queue, particle and entity-join pressure
 * into one level and three distance and budget scalars. It also checks how calm ticks lower that
 * level step by step and how an inactive budget clears it. Each client tick is simulated by
 * calling the three controllers directly rather than through the event bus.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class PressureFusionTest {
	/**
	 * The runtime controller goes last, after the two controllers whose readings this test expects
	 * it to fuse on the same tick.
	 */
	private static void clientTick() {
		ChunkBuildQueueController.onClientTick();
		ParticleBudgetController.onClientTick();
		RuntimeEventPressureController.onClientTick();
	}

	private static void assertScalars(double farField, double chunkBudget, double streaming) {
		assertEquals(farField, RuntimeEventPressureController.getFarFieldDistanceScalar(), 1e-9);
		assertEquals(chunkBudget, RuntimeEventPressureController.getChunkBudgetScalarPenalty(), 1e-9);
		assertEquals(streaming, RuntimeEventPressureController.getStreamingDistanceScalar(), 1e-9);
	}

	@Test
	void clientTicksFusePressureWithHysteresisAndEmergency() throws Exception {
		// An empty settings file, so settings left by another test do not carry over.
		load();
		Minecraft.getInstance().particleCount = 4200;
		clientTick();
		assertEquals(1, PauCInteropApi.getRuntimeEventPressureLevel());
		assertScalars(0.92, 0.88, 0.94);

		// A full chunk queue is level 3, but no emergency.
		Minecraft.getInstance().particleCount = 0;
		Minecraft.getInstance().chunkSectionsToBuild = 300;
		clientTick();
		assertEquals(3, PauCInteropApi.getRuntimeEventPressureLevel());
		assertFalse(PauCInteropApi.isRuntimeEventEmergency());
		assertScalars(0.68, 0.52, 0.70);

		Minecraft.getInstance().chunkSectionsToBuild = 0;
		for (int i = 0; i < 50; i++) {
			RuntimeEventPressureController.onEntityJoinLevel(new EntityJoinLevelEvent(new Projectile(), new Level(true)));
		}
		clientTick();
		assertTrue(PauCInteropApi.isRuntimeEventEmergency());
		// Emergency scales the level-3 scalars further, for example 0.68 × 0.90 = 0.612.
		assertScalars(0.68 * 0.90, 0.52 * 0.85, 0.70 * 0.88);

		// Calm ticks lower the level one step at a time: 18 + 4 × level ticks at reactivity 5.
		List<Integer> levels = new ArrayList<>();
		for (int tick = 0; tick < 200; tick++) {
			clientTick();
			levels.add(PauCInteropApi.getRuntimeEventPressureLevel());
		}
		assertFalse(PauCInteropApi.isRuntimeEventEmergency());
		assertEquals(0, levels.get(levels.size() - 1));
		// At 18 + 4 × level ticks, level 3 is seen for at least 30 ticks, level 2 for 18 + 8 = 26
		// and level 1 for 18 + 4 = 22.
		assertTrue(Collections.frequency(levels, 3) >= 30);
		assertEquals(26, Collections.frequency(levels, 2));
		assertEquals(22, Collections.frequency(levels, 1));

		// An inactive budget clears the state, so it cannot carry over once the budget is back.
		Minecraft.getInstance().chunkSectionsToBuild = 300;
		clientTick();
		load("budget=false");
		clientTick();
		assertEquals(0, PauCInteropApi.getRuntimeEventPressureLevel());
		assertScalars(1.0, 1.0, 1.0);
		Minecraft.getInstance().chunkSectionsToBuild = 0;
		load();
		// Had the state survived, level 3 would take dozens of ticks to decay, so 0 on this first
		// tick shows it was cleared.
		clientTick();
		assertEquals(0, PauCInteropApi.getRuntimeEventPressureLevel());
	}
}
