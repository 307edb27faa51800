/*
 * Feeds server tick times into IntegratedServerLoadController and checks its two averages, the
 * spike that RuntimeEventPressureController draws from them, and the pressure level that each
 * sustained MSPT gives.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pauc.pain_au_choc.TestSettings.load;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class ServerLoadTest {
	@Test
	void serverTicksBecomeMsptFiguresPressureAndSpikes() throws Exception {
		load();
		MinecraftServer server = new MinecraftServer();
		// Before the first sample there is nothing to measure a spike against.
		RuntimeEventPressureController.onServerTick();
		assertEquals(0.0f, IntegratedServerLoadController.getLatestAverageMspt());
		assertEquals(0.0f, IntegratedServerLoadController.getSmoothedMspt());

		IntegratedServerLoadController.onServerTick(server, 20.0f);
		IntegratedServerLoadController.onServerTick(server, 42.0f);
		assertEquals(20.0f + 22.0f * 0.24f, IntegratedServerLoadController.getLatestAverageMspt(), 1e-4f);
		// The first sample seeds both averages; the second moves each toward 42 by its own weight:
		// 20 + 22 × 0.24 = 25.28 and 20 + 22 × 0.05 = 21.1.
		assertEquals(20.0f + 22.0f * 0.05f, IntegratedServerLoadController.getSmoothedMspt(), 1e-4f);

		// The latest average runs ahead of the smoothed one: a spike, though MSPT itself is low.
		for (int tick = 0; tick < 3; tick++) {
			IntegratedServerLoadController.onServerTick(server, 42.0f);
			RuntimeEventPressureController.onServerTick();
		}
		RuntimeEventPressureController.onClientTick();
		assertEquals(0, PauCInteropApi.getServerPressureLevel());
		assertEquals(1, RuntimeEventPressureController.getServerPressureLevel());

		int[] expected = {0, 1, 2, 3};
		float[] mspt = {39.0f, 45.0f, 55.0f, 65.0f};
		for (int i = 0; i < mspt.length; i++) {
			for (int tick = 0; tick < 400; tick++) {
				// 400 equal ticks leave 0.95^400, about 1e-9, of the earlier value in the slower
				// average, so each level is read at a settled MSPT.
				IntegratedServerLoadController.onServerTick(server, mspt[i]);
			}
			assertEquals(expected[i], PauCInteropApi.getServerPressureLevel(), mspt[i] + " ms");
		}
	}
}
