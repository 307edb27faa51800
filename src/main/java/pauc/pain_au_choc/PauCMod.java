package pauc.pain_au_choc;

import java.io.IOException;
import java.nio.file.Path;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's start. Forge constructs it; it loads the client settings and hands the game's frames,
 * ticks and entity joins to the controllers.
 */
@Mod("pain_au_choc")
public final class PauCMod {
	/** Relative to the game folder, the working directory. */
	private static final Path SETTINGS_FILE = Path.of("config", "pain_au_choc-client.properties");
	private static final float NANOS_PER_MILLI = 1_000_000.0f;

	private long frameStartNanos;
	private long frameEndNanos;
	private long serverTickStartNanos;

	public PauCMod() throws IOException {
		PauCClient.loadSettings(SETTINGS_FILE);
		MinecraftForge.EVENT_BUS.register(this);
	}

	/**
	 * A frame runs from one START to the next; its CPU part ends at END.
	 */
	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		long now = System.nanoTime();
		if (event.phase == TickEvent.Phase.END) {
			frameEndNanos = now;
			return;
		}
		if (frameStartNanos != 0L) {
			float frameMillis = (now - frameStartNanos) / NANOS_PER_MILLI;
			LatencyController.recordFrame(frameMillis);
			BottleneckController.recordFrame(frameMillis, (frameEndNanos - frameStartNanos) / NANOS_PER_MILLI);
		}
		frameStartNanos = now;
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ChunkBuildQueueController.onClientTick();
		ParticleBudgetController.onClientTick();
		RuntimeEventPressureController.onClientTick();
		RuntimePerformanceGovernor.onClientTick();
		DynamicResolutionController.onClientTick();
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		long now = System.nanoTime();
		if (event.phase == TickEvent.Phase.START) {
			serverTickStartNanos = now;
			return;
		}
		IntegratedServerLoadController.onServerTick(event.getServer(), (now - serverTickStartNanos) / NANOS_PER_MILLI);
		RuntimeEventPressureController.onServerTick();
	}

	@SubscribeEvent
	public void onEntityJoinLevel(EntityJoinLevelEvent event) {
		RuntimeEventPressureController.onEntityJoinLevel(event);
	}
}
