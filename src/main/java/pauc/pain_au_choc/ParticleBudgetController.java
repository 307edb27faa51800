package pauc.pain_au_choc;

import net.minecraft.client.Minecraft;

/**
 * Live particles as a share of the particle budget; above 1 when over budget.
 */
public final class ParticleBudgetController {
	private static final float PARTICLE_BUDGET = 4000.0f;

	private static float budgetPressure;

	private ParticleBudgetController() {
	}

	public static void onClientTick() {
		budgetPressure = Minecraft.getInstance().particleCount / PARTICLE_BUDGET;
	}

	public static float getBudgetPressure() {
		return budgetPressure;
	}
}
