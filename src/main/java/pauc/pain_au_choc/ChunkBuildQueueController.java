package pauc.pain_au_choc;

import net.minecraft.client.Minecraft;

/**
 * Back pressure of the chunk sections waiting to be built, as a share of the queue's capacity.
 */
public final class ChunkBuildQueueController {
	private static final float QUEUE_CAPACITY = 256.0f;

	private static float backPressureRatio;

	private ChunkBuildQueueController() {
	}

	public static void onClientTick() {
		float ratio = Minecraft.getInstance().chunkSectionsToBuild / QUEUE_CAPACITY;
		backPressureRatio = Math.max(0.0f, Math.min(1.0f, ratio));
	}

	public static float getBackPressureRatio() {
		return backPressureRatio;
	}
}
