/*
 * On each client tick while dynamic resolution is active, counts ticks until the governor's update
 * interval passes. It then compares the target frame time with LatencyController's stabilized
 * frame time and moves the scale down or up by the governor's steps, or straight to the minimum on
 * an emergency drop. The base constants are what it hands the governor, which returns the values
 * used.
 */
package pauc.pain_au_choc;

/**
 * Steers the render scale from the frame-time headroom, at the interval, steps and thresholds that
 * RuntimePerformanceGovernor gives for its current mode. The scale stays within
 * dynamicResolutionMinScale..1, and is 1 while dynamic resolution is off.
 */
public final class DynamicResolutionController {
	private static final int BASE_UPDATE_INTERVAL = 5;
	private static final double BASE_STEP = 0.05D;
	private static final double BASE_LOW_THRESHOLD_RATIO = 1.0D;
	private static final double BASE_HIGH_THRESHOLD_RATIO = 1.05D;
	private static final double MAX_SCALE = 1.0D;

	private static double currentScale = MAX_SCALE;
	private static int ticksSinceUpdate;

	private DynamicResolutionController() {
	}

	public static void onClientTick() {
		// Turning it off snaps the scale back to 1 at once, and the tick count is left as it is.
		if (!PauCClient.isDynamicResolutionActive()) {
			currentScale = MAX_SCALE;
			return;
		}
		ticksSinceUpdate++;
		float stabilizedFrameMillis = LatencyController.getStabilizedFrameMillis();
		// A stabilized time of 0 means no frame has been recorded yet. Skipping avoids dividing by
		// it, and the count keeps running.
		if (ticksSinceUpdate < RuntimePerformanceGovernor.getDynamicResolutionUpdateInterval(BASE_UPDATE_INTERVAL)
			|| stabilizedFrameMillis <= 0.0f) {
			return;
		}
		ticksSinceUpdate = 0;

		// At 60 FPS with 20 ms frames, 16.7 / 20 = 0.83, which is under the base low ratio of 1.0,
		// so the scale steps down.
		double headroom = BottleneckController.getTargetFrameMillis() / stabilizedFrameMillis;
		double minScale = PauCClient.getDynamicResolutionMinScale();
		if (RuntimePerformanceGovernor.shouldForceDynamicResolutionEmergencyDrop()) {
			currentScale = minScale;
		} else if (headroom < RuntimePerformanceGovernor.getDynamicResolutionLowThresholdRatio(BASE_LOW_THRESHOLD_RATIO)) {
			currentScale -= RuntimePerformanceGovernor.getDynamicResolutionDownStep(BASE_STEP);
		} else if (headroom > RuntimePerformanceGovernor.getDynamicResolutionHighThresholdRatio(BASE_HIGH_THRESHOLD_RATIO)) {
			currentScale += RuntimePerformanceGovernor.getDynamicResolutionUpStep(BASE_STEP);
		}
		// The clamp also lifts the scale when the minimum has been raised since the last update.
		currentScale = Math.max(minScale, Math.min(MAX_SCALE, currentScale));
	}

	public static double getCurrentScale() {
		return currentScale;
	}
}
