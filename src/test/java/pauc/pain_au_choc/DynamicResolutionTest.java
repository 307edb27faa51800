/*
 * Drives one frame and one client tick at a time through the latency, bottleneck, governor and
 * resolution steps. It checks that the scale steps down to its floor under slow frames, climbs
 * back to 1 under fast ones, drops to the minimum in panic, and stays at 1 when disabled.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import org.junit.jupiter.api.Test;

class DynamicResolutionTest {
	/**
	 * The governor runs before resolution, in the same order as PauCMod's client tick, so the
	 * scale reacts to the mode set on this tick.
	 */
	private static void tick(float frameMillis, float cpuMillis) {
		LatencyController.recordFrame(frameMillis);
		BottleneckController.recordFrame(frameMillis, cpuMillis);
		RuntimePerformanceGovernor.onClientTick();
		DynamicResolutionController.onClientTick();
	}

	@Test
	void scaleFallsUnderLoadAndClimbsBack() throws Exception {
		load();
		assertEquals(1.0D, DynamicResolutionController.getCurrentScale());
		double previous = 1.0D;
		for (int tick = 0; tick < 20; tick++) {
			tick(30.0f, 25.0f);
			double scale = DynamicResolutionController.getCurrentScale();
			assertTrue(scale <= previous && previous - scale <= 0.2D, "steps down, not straight to the floor");
			previous = scale;
		}
		// 0.5 is the default dynamicResolutionMinScale.
		assertEquals(0.5D, previous);

		for (int tick = 0; tick < 600; tick++) {
			tick(8.0f, 4.0f);
			double scale = DynamicResolutionController.getCurrentScale();
			assertTrue(scale >= previous);
			previous = scale;
		}
		assertEquals(1.0D, previous);

		// Panic in low-latency mode is an emergency: the scale drops to its minimum.
		load("lowLatencyMode=true", "dynamicResolutionMinScale=0.6");
		// Stops as soon as the governor reaches PANIC, within 20 frames of 40 ms.
		for (int tick = 0; tick < 20 && RuntimePerformanceGovernor.getMode() != RuntimePerformanceGovernor.Mode.PANIC; tick++) {
			tick(40.0f, 2.0f);
		}
		assertEquals(0.6D, DynamicResolutionController.getCurrentScale());

		load("dynamicResolution=false");
		tick(40.0f, 2.0f);
		assertEquals(1.0D, DynamicResolutionController.getCurrentScale());
	}
}
