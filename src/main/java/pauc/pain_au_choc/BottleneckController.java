package pauc.pain_au_choc;

/**
 * Splits each frame into its CPU part and the rest, spent waiting on the GPU, and tells which of
 * the two holds the frame over its target.
 */
public final class BottleneckController {
	private static final float MILLIS_PER_SECOND = 1000.0f;

	private static final MovingAverage cpuFrameMillis = new MovingAverage(MovingAverage.DEFAULT_STEP);
	private static final MovingAverage gpuFrameMillis = new MovingAverage(MovingAverage.DEFAULT_STEP);

	public enum BottleneckState {
		BALANCED,
		CPU_BOUND,
		GPU_BOUND
	}

	private BottleneckController() {
	}

	/**
	 * Called once a rendered frame.
	 *
	 * @param cpuMillis the frame's own work before it waits on the GPU.
	 */
	public static synchronized void recordFrame(float frameMillis, float cpuMillis) {
		cpuFrameMillis.add(cpuMillis);
		gpuFrameMillis.add(Math.max(0.0f, frameMillis - cpuMillis));
	}

	public static synchronized float getEstimatedCpuFrameMillis() {
		return cpuFrameMillis.get();
	}

	/**
	 * Held at 0 while the GPU bottleneck detector is off.
	 */
	public static synchronized float getEstimatedGpuFrameMillis() {
		return PauCClient.isGpuBottleneckDetectorActive() ? gpuFrameMillis.get() : 0.0f;
	}

	public static float getTargetFrameMillis() {
		return MILLIS_PER_SECOND / PauCClient.getTargetFps();
	}

	public static BottleneckState getState() {
		float targetMillis = getTargetFrameMillis();
		float cpuMillis = getEstimatedCpuFrameMillis();
		float gpuMillis = getEstimatedGpuFrameMillis();
		if (cpuMillis > targetMillis && cpuMillis >= gpuMillis) {
			return BottleneckState.CPU_BOUND;
		}
		if (gpuMillis > targetMillis && gpuMillis > cpuMillis) {
			return BottleneckState.GPU_BOUND;
		}
		return BottleneckState.BALANCED;
	}

	public static boolean isCpuBound() {
		return getState() == BottleneckState.CPU_BOUND;
	}

	public static boolean isGpuBound() {
		return getState() == BottleneckState.GPU_BOUND;
	}
}
