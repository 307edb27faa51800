package pauc.pain_au_choc;

/**
 * Decides when the mod leaves terrain loading to another owner: on another mod's request, in the
 * safe FPS-stack mode, or when an external terrain owner is set.
 */
public final class CompatibilityGuards {
	private static boolean terrainOwnershipYieldRequested;
	private static String terrainOwnershipYieldRequester;

	private CompatibilityGuards() {
	}

	/**
	 * Records a yield request and its requester; withdrawing clears both.
	 */
	public static synchronized void requestTerrainOwnershipYield(boolean shouldYield, String requester) {
		terrainOwnershipYieldRequested = shouldYield;
		terrainOwnershipYieldRequester = shouldYield ? requester : null;
	}

	public static synchronized boolean isTerrainOwnershipYieldRequested() {
		return terrainOwnershipYieldRequested;
	}

	public static synchronized String getTerrainOwnershipYieldRequester() {
		return terrainOwnershipYieldRequester;
	}

	public static boolean shouldUseSafeFpsStackMode() {
		return PauCClient.isFpsStackSafeMode();
	}

	public static boolean shouldYieldTerrainOwnership() {
		return isTerrainOwnershipYieldRequested() || shouldUseSafeFpsStackMode() || PauCClient.isExternalTerrainOwner();
	}
}
