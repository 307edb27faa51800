/*
 * Walks RuntimePerformanceGovernor through its modes using frame times and a burst of entity
 * joins, and pins the chunk budget, resolution and streaming values that each mode gives. It
 * checks the order NORMAL, PRESSURE, RECOVERY, NORMAL with a set length of recovery. It then
 * checks panic on a runtime-event emergency, and the return to NORMAL once the budget is switched
 * off.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class GovernorTest {
	@Test
	void modesStepThroughPressureAndRecoveryAndPanicOnEmergency() throws Exception {
		load();
		// The list starts with the mode before any tick, so it ends up holding 201 entries.
		List<RuntimePerformanceGovernor.Mode> modes = new ArrayList<>(List.of(RuntimePerformanceGovernor.getMode()));
		// 20 ms frames against a 16.7 ms target are latency pressure 1, then 10 ms frames are calm.
		for (int tick = 0; tick < 200; tick++) {
			LatencyController.recordFrame(tick < 20 ? 20.0f : 10.0f);
			RuntimePerformanceGovernor.onClientTick();
			modes.add(RuntimePerformanceGovernor.getMode());
			// Tick 19 is the twentieth 20 ms frame, the last one before the calm frames.
			if (tick == 19) {
				assertEquals("PRESSURE", PauCInteropApi.getGovernorMode());
				assertEquals(10, RuntimePerformanceGovernor.getChunkBudgetHardCap(12));
				assertEquals(0.72D, RuntimePerformanceGovernor.getChunkBudgetScalar(), 1e-9);
				assertEquals(2, RuntimePerformanceGovernor.getDynamicResolutionUpdateInterval(5));
			}
		}
		// Runs of the same mode are collapsed so only the changes are compared.
		List<RuntimePerformanceGovernor.Mode> steps = new ArrayList<>();
		for (RuntimePerformanceGovernor.Mode mode : modes) {
			if (steps.isEmpty() || steps.get(steps.size() - 1) != mode) {
				steps.add(mode);
			}
		}
		assertEquals(List.of(RuntimePerformanceGovernor.Mode.NORMAL, RuntimePerformanceGovernor.Mode.PRESSURE, RuntimePerformanceGovernor.Mode.RECOVERY,
			RuntimePerformanceGovernor.Mode.NORMAL), steps);
		// Recovery lasts 26 ticks in all before the governor returns to NORMAL.
		assertEquals(26, Collections.frequency(modes, RuntimePerformanceGovernor.Mode.RECOVERY));
		// In NORMAL the hard cap passes the base of 12 through and the scalar is 1.
		assertEquals(12, RuntimePerformanceGovernor.getChunkBudgetHardCap(12));
		assertEquals(1.0D, RuntimePerformanceGovernor.getChunkBudgetScalar(), 1e-9);

		for (int i = 0; i < 50; i++) {
			RuntimeEventPressureController.onEntityJoinLevel(new EntityJoinLevelEvent(new Projectile(), new Level(true)));
		}
		// The event controller ticks before the governor, in the same order as PauCMod, so the
		// governor sees the emergency on this same tick.
		RuntimeEventPressureController.onClientTick();
		RuntimePerformanceGovernor.onClientTick();
		assertEquals("PANIC", PauCInteropApi.getGovernorMode());
		assertEquals(3, RuntimePerformanceGovernor.getChunkBudgetHardCap(12));
		// About 0.168, the product of three factors.
		assertEquals(0.38D * 0.52D * 0.85D, RuntimePerformanceGovernor.getChunkBudgetScalar(), 1e-9);
		assertEquals(1, RuntimePerformanceGovernor.getDynamicResolutionUpdateInterval(5));
		assertEquals(-20.0D, RuntimePerformanceGovernor.getStreamingConeTighteningDegrees(), 1e-9);
		assertTrue(RuntimePerformanceGovernor.shouldForceDynamicResolutionEmergencyDrop());

		// With the budget off, the governor reports NORMAL on its next tick.
		load("budget=false");
		RuntimePerformanceGovernor.onClientTick();
		assertEquals("NORMAL", PauCInteropApi.getGovernorMode());
	}
}
