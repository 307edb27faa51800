package pauc.pain_au_choc;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Measures the integrated server's tick time (MSPT) and turns it into a server pressure level
 * (0..3). Before the first sample every figure is 0.
 */
public final class IntegratedServerLoadController {
	private static final float SMOOTHED_MSPT_STEP = 0.05f;
	private static final float SOFT_MSPT = 40.0f;
	private static final float HARD_MSPT = 50.0f;
	private static final float CRITICAL_MSPT = 60.0f;

	private static final MovingAverage latestAverageMspt = new MovingAverage(MovingAverage.DEFAULT_STEP);
	private static final MovingAverage smoothedMspt = new MovingAverage(SMOOTHED_MSPT_STEP);
	private static MinecraftServer measuredServer;

	private IntegratedServerLoadController() {
	}

	/**
	 * Called once a server tick.
	 */
	public static synchronized void onServerTick(MinecraftServer server, float tickMillis) {
		measuredServer = server;
		latestAverageMspt.add(tickMillis);
		smoothedMspt.add(tickMillis);
	}

	public static synchronized float getLatestAverageMspt() {
		return latestAverageMspt.get();
	}

	public static synchronized float getSmoothedMspt() {
		return smoothedMspt.get();
	}

	public static int getPressureLevel() {
		float mspt = getSmoothedMspt();
		if (mspt >= CRITICAL_MSPT) {
			return 3;
		}
		if (mspt >= HARD_MSPT) {
			return 2;
		}
		return mspt >= SOFT_MSPT ? 1 : 0;
	}

	/**
	 * True when the level belongs to the server last measured.
	 */
	public static synchronized boolean isActiveFor(ServerLevel level) {
		return level.getServer() == measuredServer;
	}
}
