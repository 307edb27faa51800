package pauc.pain_au_choc;

/**
 * The share of the target frame time that the GPU leaves unused.
 */
public final class GpuHeadroomController {
	private GpuHeadroomController() {
	}

	public static float getHeadroomFraction() {
		float headroom = 1.0f - BottleneckController.getEstimatedGpuFrameMillis() / BottleneckController.getTargetFrameMillis();
		return Math.max(0.0f, Math.min(1.0f, headroom));
	}
}
