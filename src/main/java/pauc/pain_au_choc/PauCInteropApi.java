/*
 * A static facade through which other code reads this mod's runtime state and asks it to give up
 * terrain ownership. Most queries forward straight to one controller or to PauCClient, and hold no
 * state of their own. The two chunk-preloader methods combine several controllers: one decides
 * whether an external preloader should stand by, the other names the reason.
 */
package pauc.pain_au_choc;

public final class PauCInteropApi {
	/**
	 * A compile-time constant, so callers compiled against it inline this value into their own
	 * code, while getProtocolVersion() returns the value of the class actually loaded.
	 */
	public static final String PROTOCOL_VERSION = "pauc-stack-2026.03";

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private PauCInteropApi() {
	}

	public static String getProtocolVersion() {
		return PROTOCOL_VERSION;
	}

	public static boolean isEnabled() {
		return PauCClient.isEnabled();
	}

	public static boolean isBudgetActive() {
		return PauCClient.isBudgetActive();
	}

	public static boolean isDynamicResolutionActive() {
		return PauCClient.isDynamicResolutionActive();
	}

	public static boolean isAdaptiveSimulationDistanceActive() {
		return PauCClient.isAdaptiveSimulationDistanceActive();
	}

	public static boolean isFrameTimeStabilizerActive() {
		return PauCClient.isFrameTimeStabilizerActive();
	}

	public static boolean isGpuBottleneckDetectorActive() {
		return PauCClient.isGpuBottleneckDetectorActive();
	}

	public static boolean isCpuBound() {
		return BottleneckController.isCpuBound();
	}

	public static boolean isGpuBound() {
		return BottleneckController.isGpuBound();
	}

	public static float getEstimatedCpuFrameMillis() {
		return BottleneckController.getEstimatedCpuFrameMillis();
	}

	public static float getEstimatedGpuFrameMillis() {
		return BottleneckController.getEstimatedGpuFrameMillis();
	}

	public static float getTargetFrameMillis() {
		return BottleneckController.getTargetFrameMillis();
	}

	public static float getGpuHeadroomFraction() {
		return GpuHeadroomController.getHeadroomFraction();
	}

	public static int getServerPressureLevel() {
		return IntegratedServerLoadController.getPressureLevel();
	}

	// Same value as getDynamicReactivityLevel().
	public static int getQualityLevel() {
		return PauCClient.getDynamicReactivityLevel();
	}

	public static int getDynamicReactivityLevel() {
		return PauCClient.getDynamicReactivityLevel();
	}

	public static int getOperationalQualityLevel() {
		return PauCClient.getOperationalQualityLevel();
	}

	public static int getCpuInvolvementLevel() {
		return PauCClient.getCpuInvolvementLevel();
	}

	public static String getQualityLabel() {
		return PauCClient.getQualityLabel();
	}

	public static boolean isLowLatencyModeEnabled() {
		return PauCClient.isLowLatencyModeEnabled();
	}

	public static String getGovernorMode() {
		// Converts the enum constant to its declared identifier, so the string changes if that
		// constant is renamed.
		return RuntimePerformanceGovernor.getMode().name();
	}

	public static int getRuntimeEventPressureLevel() {
		return RuntimeEventPressureController.getPressureLevel();
	}

	public static boolean isRuntimeEventEmergency() {
		return RuntimeEventPressureController.isEmergency();
	}

	public static void requestTerrainOwnershipYield(boolean shouldYield) {
		// Tags the request with a fixed requester label, which getTerrainOwnershipYieldRequester()
		// then reports.
		requestTerrainOwnershipYield(shouldYield, "external-requester");
	}

	public static void requestTerrainOwnershipYield(boolean shouldYield, String requester) {
		CompatibilityGuards.requestTerrainOwnershipYield(shouldYield, requester);
	}

	public static boolean isTerrainOwnershipYieldRequested() {
		return CompatibilityGuards.isTerrainOwnershipYieldRequested();
	}

	public static String getTerrainOwnershipYieldRequester() {
		return CompatibilityGuards.getTerrainOwnershipYieldRequester();
	}

	/**
	 * Mirrors the first three checks of getExternalChunkPreloaderReason(): when this is false, the
	 * reason is one of those three strings, and when true, it is one of the later ones.
	 */
	public static boolean shouldExternalChunkPreloaderStandby() {
		return PauCClient.isEnabled()
			&& PauCClient.isBudgetActive()
			&& !CompatibilityGuards.shouldYieldTerrainOwnership();
	}

	// Conditions are checked in priority order; the first match decides the reason.
	public static String getExternalChunkPreloaderReason() {
		if (!PauCClient.isEnabled()) {
			return "pauc_disabled";
		}
		if (!PauCClient.isBudgetActive()) {
			return "pauc_budget_inactive";
		}
		if (CompatibilityGuards.shouldYieldTerrainOwnership()) {
			if (CompatibilityGuards.isTerrainOwnershipYieldRequested()) {
				// The requester is appended, so a request made through the one-argument overload
				// yields "pauc_terrain_owner_yield:external-requester".
				return "pauc_terrain_owner_yield:" + CompatibilityGuards.getTerrainOwnershipYieldRequester();
			}
			// Reached when ownership is yielded without an explicit request, so the yield comes
			// from one of the guard's other conditions.
			return CompatibilityGuards.shouldUseSafeFpsStackMode()
				? "pauc_fps_stack_safe_mode"
				: "pauc_external_terrain_owner";
		}
		// From here on the preloader is on standby, and these checks only pick the most severe
		// reason.
		if (RuntimeEventPressureController.isEmergency()) {
			return "pauc_runtime_event_emergency";
		}
		if (RuntimePerformanceGovernor.isPanicMode()) {
			return "pauc_governor_panic";
		}
		if (RuntimePerformanceGovernor.isPressureOrWorse()) {
			return "pauc_governor_pressure";
		}
		if (BottleneckController.isCpuBound()) {
			return "pauc_cpu_bound";
		}
		// Any pressure level of 1 or more counts, while 0 falls through.
		if (IntegratedServerLoadController.getPressureLevel() >= 1) {
			return "pauc_server_pressure";
		}
		if (PauCClient.isLowLatencyModeEnabled()) {
			return "pauc_low_latency_owner";
		}
		// Fallback when none of the pressure or latency conditions hold.
		return "pauc_runtime_owner";
	}
}
