/*
 * Drives the mod outside the game the way Forge would. It constructs PauCMod by reflection, which
 * loads the client settings and registers the mod on MinecraftForge.EVENT_BUS, then runs a series
 * of timed stages. Each stage posts render and client ticks on the calling thread while a second
 * thread posts server ticks, and prints the PauCInteropApi figures once both have stopped. Between
 * stages it sets the chunk queue and particle counts on the Minecraft instance, which the mod
 * reads at each client tick's END, and posts a burst of entity joins to a client level and a
 * server level.
 */
package pauc.pain_au_choc.example;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.TickEvent.Phase;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.common.Mod;
import pauc.pain_au_choc.PauCInteropApi;

/**
 * Does Forge's part: constructs the mod, then posts frames, ticks and entity joins, and prints
 * what PauCInteropApi reports after each stage.
 */
public final class ForgeHostExample {
	/**
	 * One server for every stage, carried by every server tick event, so
	 * IntegratedServerLoadController keeps measuring this server and joins on the ServerLevel
	 * built on it can match it.
	 */
	private static final MinecraftServer SERVER = new MinecraftServer();
	private static final long SERVER_TICK_MILLIS = 50L;

	/**
	 * A LivingEntity that is also an Enemy, so the joins include a hostile kind.
	 */
	private static final class Zombie extends LivingEntity implements Enemy {
	}

	public static void main(String[] args) throws Exception {
		Class<?> modClass = Class.forName("pauc.pain_au_choc.PauCMod");
		modClass.getConstructor().newInstance();
		System.out.println("constructed mod " + modClass.getAnnotation(Mod.class).value());

		stage("light frames", 1000, 2, 3, 5);
		// 25 ms of CPU per frame is over the 16.7 ms target of the default 60 FPS, and over the 1
		// ms GPU part.
		stage("CPU-heavy frames", 1000, 25, 1, 5);
		stage("GPU-heavy frames", 1000, 2, 25, 5);
		// Ticks of 65 ms leave no sleep before the next one and push the smoothed MSPT up from
		// about 5 toward 65; at its 0.05 step the rise takes dozens of ticks.
		stage("heavy server ticks", 3000, 2, 3, 65);
		// 200 of 256 sections is a back pressure of about 0.78, and 4600 of 4000 particles is a
		// budget pressure of 1.15.
		Minecraft.getInstance().chunkSectionsToBuild = 200;
		Minecraft.getInstance().particleCount = 4600;
		stage("chunk queue and particles", 500, 2, 3, 5);
		// Zeroed so the later stages see no queue or particle load.
		Minecraft.getInstance().chunkSectionsToBuild = 0;
		Minecraft.getInstance().particleCount = 0;
		stage("calm", 2000, 2, 3, 5);
		Level clientLevel = new Level(true);
		Level serverLevel = new ServerLevel(SERVER);
		// 12 rounds of 5 kinds, each posted to both levels, make 120 join events before the next
		// stage.
		for (int i = 0; i < 12; i++) {
			for (Entity entity : new Entity[] {new Projectile(), new Zombie(), new Player(), new LivingEntity(), new Entity()}) {
				MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, clientLevel));
				MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, serverLevel));
			}
		}
		stage("entity joins", 100, 2, 3, 5);
		stage("calm again", 2000, 2, 3, 5);
	}

	/**
	 * Frames, each with its CPU and GPU parts and a client tick, while the server ticks on a thread
	 * of its own, as the integrated server does: at most one tick each 50 ms.
	 */
	private static void stage(String name, long millis, long cpuMillis, long gpuMillis, long serverTickMillis)
		throws InterruptedException {
		Thread server = new Thread(() -> {
			try {
				while (true) {
					MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(Phase.START, SERVER));
					// PauCMod times a tick from START to END, so this sleep is the measured tick.
					// The rest of the 50 ms period follows, and there is none when the tick is
					// longer.
					Thread.sleep(serverTickMillis);
					MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(Phase.END, SERVER));
					Thread.sleep(Math.max(0L, SERVER_TICK_MILLIS - serverTickMillis));
				}
			} catch (InterruptedException stageOver) {
				// The stage is over.
			}
		});
		server.start();
		// The end is checked only between frames, so the last frame may run past it.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// PauCMod counts START to END as the frame's CPU part, and the time after END up to
			// the next START as the GPU part.
			MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(Phase.START));
			Thread.sleep(cpuMillis);
			MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(Phase.END));
			Thread.sleep(gpuMillis);
			// Only the END phase drives the controllers.
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(Phase.START));
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(Phase.END));
		}
		// The join comes before printing, so no tick of this stage lands after the figures are
		// read or overlaps the next stage's server thread.
		server.interrupt();
		server.join();
		System.out.printf("%-26s mode=%-8s eventPressure=%d emergency=%-5b cpuBound=%-5b gpuBound=%-5b"
				+ " cpuMs=%5.1f gpuMs=%5.1f gpuHeadroom=%.2f serverPressure=%d preloaderStandby=%b reason=%s%n",
			name, PauCInteropApi.getGovernorMode(), PauCInteropApi.getRuntimeEventPressureLevel(),
			PauCInteropApi.isRuntimeEventEmergency(), PauCInteropApi.isCpuBound(), PauCInteropApi.isGpuBound(),
			PauCInteropApi.getEstimatedCpuFrameMillis(), PauCInteropApi.getEstimatedGpuFrameMillis(),
			PauCInteropApi.getGpuHeadroomFraction(), PauCInteropApi.getServerPressureLevel(),
			PauCInteropApi.shouldExternalChunkPreloaderStandby(), PauCInteropApi.getExternalChunkPreloaderReason());
	}
}
