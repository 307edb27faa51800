/*
 * Feeds frames straight to LatencyController and BottleneckController. It checks the stabilized
 * time, jitter, latency pressure, bottleneck state and GPU headroom they give against the default
 * 60 FPS target of 16.7 ms.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import org.junit.jupiter.api.Test;

class FrameSignalsTest {
	private static void frames(int count, float frameMillis, float cpuMillis) {
		for (int i = 0; i < count; i++) {
			LatencyController.recordFrame(frameMillis);
			BottleneckController.recordFrame(frameMillis, cpuMillis);
		}
	}

	@Test
	void framesBecomeLatencyPressureBottleneckAndHeadroom() throws Exception {
		load();
		// The first frame is taken as it is, so its jitter is |20 - 20| = 0. Since 20 / 16.7 = 1.2
		// is at or over the 1.10 soft ratio, the pressure is level 1.
		frames(1, 20.0f, 15.0f);
		assertEquals(20.0f, LatencyController.getStabilizedFrameMillis());
		assertEquals(0.0f, LatencyController.getFrameTimeJitterMillis());
		assertEquals(1, LatencyController.getPressureLevel());

		// A moving average at step 0.24: 20 + (30 - 20) * 0.24 = 22.4, 7.6 ms from the frame.
		frames(1, 30.0f, 15.0f);
		assertEquals(22.4f, LatencyController.getStabilizedFrameMillis(), 1e-4f);
		// Jitter moves from 0 toward 7.6 by the same step.
		assertEquals(7.6f * 0.24f, LatencyController.getFrameTimeJitterMillis(), 1e-4f);

		// After 80 equal frames the averages sit at their sample. 25 / 16.7 = 1.5 gives level 2;
		// the 20 ms CPU part is over the target and over the 5 ms GPU part; and headroom is 1 - 5
		// / 16.7 = 0.7.
		frames(80, 25.0f, 20.0f);
		assertEquals(2, LatencyController.getPressureLevel());
		assertTrue(PauCInteropApi.isCpuBound());
		assertFalse(PauCInteropApi.isGpuBound());
		assertEquals(20.0f, PauCInteropApi.getEstimatedCpuFrameMillis(), 1e-3f);
		assertEquals(5.0f, PauCInteropApi.getEstimatedGpuFrameMillis(), 1e-3f);
		assertEquals(0.7f, PauCInteropApi.getGpuHeadroomFraction(), 1e-3f);

		// 30 / 16.7 = 1.8 gives level 3. The 26 ms GPU part is over both the target and the CPU
		// part, and headroom below 0 is clamped to 0.
		frames(80, 30.0f, 4.0f);
		assertEquals(3, LatencyController.getPressureLevel());
		assertTrue(PauCInteropApi.isGpuBound());
		assertFalse(PauCInteropApi.isCpuBound());
		assertEquals(0.0f, PauCInteropApi.getGpuHeadroomFraction());

		// With 10 ms frames both parts are under the target, so the pressure is level 0 and the
		// state is balanced.
		frames(80, 10.0f, 5.0f);
		assertEquals(0, LatencyController.getPressureLevel());
		assertEquals(BottleneckController.BottleneckState.BALANCED, BottleneckController.getState());

		// The GPU estimate is held at 0 while the detector is off.
		load("gpuBottleneckDetector=false");
		frames(80, 30.0f, 4.0f);

		// A GPU estimate of 0 leaves the whole target frame as headroom.
		assertEquals(0.0f, PauCInteropApi.getEstimatedGpuFrameMillis());
		assertEquals(1.0f, PauCInteropApi.getGpuHeadroomFraction());
		assertFalse(PauCInteropApi.isGpuBound());
	}
}
