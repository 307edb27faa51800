package pauc.pain_au_choc;

/**
 * Exponential moving average: the first sample is taken as it is, and each later one moves the
 * average toward it by a fixed step. Reads 0 before the first sample.
 */
final class MovingAverage {
	/** The step of RuntimeEventPressureController's smoothing. */
	static final float DEFAULT_STEP = 0.24f;

	private final float step;
	private float value;
	private boolean seeded;

	MovingAverage(float step) {
		this.step = step;
	}

	void add(float sample) {
		value = seeded ? value + (sample - value) * step : sample;
		seeded = true;
	}

	float get() {
		return value;
	}
}
