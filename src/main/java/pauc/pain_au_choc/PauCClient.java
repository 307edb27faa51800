/*
 * Holds the client settings as static fields, filled by apply from a Properties object. The static
 * initializer applies an empty one, so every getter returns its default before any file is read,
 * and loadSettings reads the file and applies it again. Feature getters combine their own flag
 * with the master enabled flag, while the low-latency, FPS-stack-safe, external-terrain-owner,
 * target FPS and level settings are returned as read.
 */
package pauc.pain_au_choc;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Client settings, read from a java.util.Properties file. A missing file or key keeps its default.
 * All state is static and shared.
 */
public final class PauCClient {
	private static final int LEVEL_MIN = 1;
	private static final int LEVEL_MAX = 10;
	/**
	 * These are the upper bounds of the Performance and Balanced ranges of the quality level;
	 * anything above 7 is Quality.
	 */
	private static final int PERFORMANCE_QUALITY_MAX = 3;
	private static final int BALANCED_QUALITY_MAX = 7;

	/**
	 * Master switch: every is...Active getter is false while this is false.
	 */
	private static boolean enabled;
	private static boolean budget;
	private static boolean dynamicResolution;
	private static double dynamicResolutionMinScale;
	private static boolean adaptiveSimulationDistance;
	private static boolean frameTimeStabilizer;
	private static boolean gpuBottleneckDetector;
	private static int dynamicReactivityLevel;
	private static int operationalQualityLevel;
	private static int cpuInvolvementLevel;
	private static boolean lowLatencyMode;
	/**
	 * BottleneckController divides 1000 by this, so the default 60 gives a 16.7 ms target frame.
	 */
	private static int targetFps;
	private static boolean fpsStackSafeMode;
	private static boolean externalTerrainOwner;

	static {
		// Defaults are in place at class load, before any loadSettings call.
		apply(new Properties());
	}

	private PauCClient() {
	}

	/**
	 * A missing file gives an empty Properties, so every key returns to its default, including
	 * values from an earlier load. A read error throws before apply and leaves the previous
	 * values.
	 */
	public static synchronized void loadSettings(Path file) throws IOException {
		Properties settings = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				settings.load(reader);
			}
		}
		apply(settings);
	}

	/**
	 * Fields are assigned in order, so a number that fails to parse throws midway with the earlier
	 * fields already replaced. Boolean.parseBoolean gives false for any text except "true" in any
	 * letter case.
	 */
	private static void apply(Properties settings) {
		enabled = Boolean.parseBoolean(settings.getProperty("enabled", "true"));
		budget = Boolean.parseBoolean(settings.getProperty("budget", "true"));
		dynamicResolution = Boolean.parseBoolean(settings.getProperty("dynamicResolution", "true"));
		dynamicResolutionMinScale = Double.parseDouble(settings.getProperty("dynamicResolutionMinScale", "0.5"));
		adaptiveSimulationDistance = Boolean.parseBoolean(settings.getProperty("adaptiveSimulationDistance", "true"));
		frameTimeStabilizer = Boolean.parseBoolean(settings.getProperty("frameTimeStabilizer", "true"));
		gpuBottleneckDetector = Boolean.parseBoolean(settings.getProperty("gpuBottleneckDetector", "true"));
		dynamicReactivityLevel = level(settings, "dynamicReactivityLevel");
		operationalQualityLevel = level(settings, "operationalQualityLevel");
		cpuInvolvementLevel = level(settings, "cpuInvolvementLevel");
		lowLatencyMode = Boolean.parseBoolean(settings.getProperty("lowLatencyMode", "false"));
		targetFps = Integer.parseInt(settings.getProperty("targetFps", "60"));
		fpsStackSafeMode = Boolean.parseBoolean(settings.getProperty("fpsStackSafeMode", "false"));
		externalTerrainOwner = Boolean.parseBoolean(settings.getProperty("externalTerrainOwner", "false"));
	}

	private static int level(Properties settings, String key) {
		// Defaults to 5. Out-of-range values are pulled in, for example 0 to 1 and 42 to 10, but
		// text that is not an integer throws.
		int level = Integer.parseInt(settings.getProperty(key, "5"));
		return Math.max(LEVEL_MIN, Math.min(LEVEL_MAX, level));
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isBudgetActive() {
		return enabled && budget;
	}

	public static boolean isDynamicResolutionActive() {
		return enabled && dynamicResolution;
	}

	public static boolean isAdaptiveSimulationDistanceActive() {
		return enabled && adaptiveSimulationDistance;
	}

	public static boolean isFrameTimeStabilizerActive() {
		return enabled && frameTimeStabilizer;
	}

	public static boolean isGpuBottleneckDetectorActive() {
		return enabled && gpuBottleneckDetector;
	}

	/**
	 * Not tied to enabled, unlike the is...Active getters.
	 */
	public static boolean isLowLatencyModeEnabled() {
		return lowLatencyMode;
	}

	public static double getDynamicResolutionMinScale() {
		return dynamicResolutionMinScale;
	}

	public static int getDynamicReactivityLevel() {
		return dynamicReactivityLevel;
	}

	public static int getOperationalQualityLevel() {
		return operationalQualityLevel;
	}

	public static int getCpuInvolvementLevel() {
		return cpuInvolvementLevel;
	}

	/**
	 * Names the operational quality level: 1-3 "Performance", 4-7 "Balanced", 8-10 "Quality".
	 */
	public static String getQualityLabel() {
		if (operationalQualityLevel <= PERFORMANCE_QUALITY_MAX) {
			return "Performance";
		}
		return operationalQualityLevel <= BALANCED_QUALITY_MAX ? "Balanced" : "Quality";
	}

	public static int getTargetFps() {
		return targetFps;
	}

	public static boolean isFpsStackSafeMode() {
		return fpsStackSafeMode;
	}

	public static boolean isExternalTerrainOwner() {
		return externalTerrainOwner;
	}
}
