package pauc.pain_au_choc;

/**
 * Turns rendered frame times into a stabilized frame time, its jitter and a latency pressure
 * level (0..3) against the target frame time.
 */
public final class LatencyController {
	private static final float SOFT_OVERRUN_RATIO = 1.10f;
	private static final float HARD_OVERRUN_RATIO = 1.35f;
	private static final float CRITICAL_OVERRUN_RATIO = 1.70f;

	private static final MovingAverage stabilizedFrameMillis = new MovingAverage(MovingAverage.DEFAULT_STEP);
	private static final MovingAverage frameTimeJitterMillis = new MovingAverage(MovingAverage.DEFAULT_STEP);

	private LatencyController() {
	}

	/**
	 * Called once a rendered frame.
	 */
	public static synchronized void recordFrame(float frameMillis) {
		stabilizedFrameMillis.add(frameMillis);
		frameTimeJitterMillis.add(Math.abs(frameMillis - stabilizedFrameMillis.get()));
	}

	public static synchronized float getStabilizedFrameMillis() {
		return stabilizedFrameMillis.get();
	}

	public static synchronized float getFrameTimeJitterMillis() {
		return frameTimeJitterMillis.get();
	}

	public static int getPressureLevel() {
		float overrunRatio = getStabilizedFrameMillis() / BottleneckController.getTargetFrameMillis();
		if (overrunRatio >= CRITICAL_OVERRUN_RATIO) {
			return 3;
		}
		if (overrunRatio >= HARD_OVERRUN_RATIO) {
			return 2;
		}
		return overrunRatio >= SOFT_OVERRUN_RATIO ? 1 : 0;
	}
}
