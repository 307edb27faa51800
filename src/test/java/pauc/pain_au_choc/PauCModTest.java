/*
 * Drives the started mod through the game's event bus with render, server and client ticks and
 * checks that each controller picked up its event. Render and server phases are timed with
 * Thread.sleep, which waits at least the given milliseconds, so those checks are lower bounds. The
 * client-tick part feeds pressure inputs and checks the fused result only after the END phase.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.TickEvent.Phase;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class PauCModTest {
	@Test
	void theStartHandsEachEventToItsController() throws Exception {
		// The bus only calls registered listeners, so the mod is constructed before any event is
		// posted.
		new PauCMod();

		MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(Phase.START));
		Thread.sleep(4);
		MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(Phase.END));
		Thread.sleep(6);
		MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(Phase.START));
		// START to START spans both sleeps, 4 + 6 = 10 ms; the START-to-END part is read as CPU
		// time and the END-to-START part as GPU time.
		assertTrue(LatencyController.getStabilizedFrameMillis() >= 10.0f);
		assertTrue(BottleneckController.getEstimatedCpuFrameMillis() >= 4.0f);
		assertTrue(BottleneckController.getEstimatedGpuFrameMillis() >= 6.0f);

		MinecraftServer server = new MinecraftServer();
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(Phase.START, server));
		Thread.sleep(3);
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(Phase.END, server));
		assertTrue(IntegratedServerLoadController.getLatestAverageMspt() >= 3.0f);
		assertTrue(IntegratedServerLoadController.isActiveFor(new ServerLevel(server)));

		for (int i = 0; i < 50; i++) {
			MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(new Projectile(), new Level(true)));
		}
		Minecraft.getInstance().chunkSectionsToBuild = 128;
		Minecraft.getInstance().particleCount = 2000;
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(Phase.START));
		// The START phase leaves the fused level at 0; the inputs are fused at END.
		assertEquals(0, RuntimeEventPressureController.getPressureLevel());
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(Phase.END));
		assertEquals(0.5f, ChunkBuildQueueController.getBackPressureRatio());
		assertEquals(0.5f, ParticleBudgetController.getBudgetPressure());
		assertTrue(RuntimeEventPressureController.isEmergency());
		assertEquals(RuntimePerformanceGovernor.Mode.PANIC, RuntimePerformanceGovernor.getMode());
		assertEquals(0.5D, DynamicResolutionController.getCurrentScale());
	}
}
