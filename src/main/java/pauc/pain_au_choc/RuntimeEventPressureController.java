/*
 * Fuses several load signals into one pressure level that other code reads back as distance and
 * chunk-budget multipliers. Server ticks and entity joins raise two decaying scores. Each client
 * tick decays those scores, smooths the chunk, particle, frame and memory readings, grades every
 * signal against reactivity-scaled thresholds and keeps the worst grade. An emergency check can
 * force the target to 3, and a hysteresis step lets the published level rise at once but fall only
 * one step after a run of lower targets. All mutating entry points share static state under the
 * class lock, and the client tick clears that state whenever budgeting is off.
 */
package pauc.pain_au_choc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Correlates runtime client/server pressure signals (entity bursts, MSPT, frame overrun, memory)
 * and provides scalarized far-field/chunk budget penalties with hysteresis and emergency mode.
 */
public final class RuntimeEventPressureController {
    /**
     * Upper bounds for spawnBurstScore and serverSpikeScore; every addition is clamped with
     * Math.min, so a long burst saturates here.
     */
    private static final float SPAWN_SCORE_MAX = 220.0f;
    private static final float SERVER_SPIKE_SCORE_MAX = 120.0f;
    /**
     * Weight given to each new reading by smooth(); each tick closes 24% of the gap between the
     * old value and the new sample.
     */
    private static final float SMOOTHING_FACTOR = 0.24f;

    /**
     * Bounds used by getReactivityIndex, so the tables below are only indexed 1..10 and their slot
     * 0 is never read.
     */
    private static final int REACTIVITY_LEVEL_MIN = 1;
    private static final int REACTIVITY_LEVEL_MAX = 10;
    /**
     * Multiplies every grading threshold and the spike, spawn and MSPT emergency limits; higher
     * reactivity lowers them, e.g. level 10 turns the spawn cut-offs 16/36/72 into 12.8/28.8/57.6.
     */
    private static final float[] THRESHOLD_SCALE_BY_REACTIVITY = {
            0.0f,
            1.22f,
            1.16f,
            1.10f,
            1.04f,
            1.00f,
            0.96f,
            0.92f,
            0.88f,
            0.84f,
            0.80f
    };
    /**
     * Per-tick multipliers for spawnBurstScore; at level 5 (0.92) a score of 72 falls to about 37
     * after eight ticks.
     */
    private static final float[] SPAWN_SCORE_DECAY_BY_REACTIVITY = {
            0.0f,
            0.880f,
            0.890f,
            0.900f,
            0.910f,
            0.920f,
            0.930f,
            0.935f,
            0.940f,
            0.945f,
            0.950f
    };
    /**
     * Per-tick multipliers for serverSpikeScore, lower than the spawn decay at every level, so
     * spike scores fade faster.
     */
    private static final float[] SERVER_SPIKE_DECAY_BY_REACTIVITY = {
            0.0f,
            0.840f,
            0.850f,
            0.860f,
            0.875f,
            0.890f,
            0.900f,
            0.910f,
            0.920f,
            0.925f,
            0.930f
    };
    /**
     * Base number of consecutive lower-target ticks before the fused level may step down;
     * updateHysteresis adds four per current level.
     */
    private static final int[] RECOVERY_TICKS_BY_REACTIVITY = {
            0,
            10,
            12,
            14,
            16,
            18,
            20,
            22,
            24,
            26,
            28
    };

    /**
     * Raised by onEntityJoinLevel and onServerTick, decayed only in onClientTick.
     */
    private static float spawnBurstScore;
    private static float serverSpikeScore;

    private static float smoothedChunkBackPressure;
    private static float smoothedParticlePressure;
    /**
     * Starts at 1.0, meaning frame time equals target; reset restores this rather than zero.
     */
    private static float smoothedFrameOverrunRatio = 1.0f;
    private static float smoothedMemoryUsage;

    private static int pressureLevel;
    private static int clientPressureLevel;
    private static int serverPressureLevel;
    private static int memoryPressureLevel;
    /**
     * Counts consecutive ticks whose target is below pressureLevel; cleared when the level rises,
     * holds or steps down.
     */
    private static int recoveryTicks;
    /**
     * Set each client tick by isEmergencyState; when true, every scalar getter applies an extra
     * multiplier.
     */
    private static boolean emergency;

    private RuntimeEventPressureController() {
    }

    /**
     * Advances client-side pressure fusion once per client tick.
     */
    public static synchronized void onClientTick() {
        // With budgeting off, state is cleared so old scores and levels do not carry into the next
        // active period.
        if (!PauCClient.isBudgetActive()) {
            reset();
            return;
        }

        int reactivityIndex = getReactivityIndex();
        float thresholdScale = THRESHOLD_SCALE_BY_REACTIVITY[reactivityIndex];
        float spawnDecay = SPAWN_SCORE_DECAY_BY_REACTIVITY[reactivityIndex];
        float serverSpikeDecay = SERVER_SPIKE_DECAY_BY_REACTIVITY[reactivityIndex];

        // Decay runs before grading, so a score stays high only while new events keep feeding it.
        spawnBurstScore = Math.max(0.0f, spawnBurstScore * spawnDecay);
        serverSpikeScore = Math.max(0.0f, serverSpikeScore * serverSpikeDecay);

        // Each raw reading is smoothed before grading, so a single noisy sample moves the grade by
        // only 24% of its jump.
        smoothedChunkBackPressure = smooth(smoothedChunkBackPressure, ChunkBuildQueueController.getBackPressureRatio());
        smoothedParticlePressure = smooth(smoothedParticlePressure, ParticleBudgetController.getBudgetPressure());
        smoothedFrameOverrunRatio = smooth(smoothedFrameOverrunRatio, computeFrameOverrunRatio());
        smoothedMemoryUsage = smooth(smoothedMemoryUsage, computeMemoryUsage());

        clientPressureLevel = computeClientPressureLevel(thresholdScale);
        serverPressureLevel = computeServerPressureLevel(thresholdScale);
        memoryPressureLevel = computeMemoryPressureLevel(thresholdScale);

        // The fused target is the worst of the client, server and memory grades.
        int targetPressure = Math.max(clientPressureLevel, Math.max(serverPressureLevel, memoryPressureLevel));
        // isEmergencyState only returns true when the target is already at least 3.
        emergency = isEmergencyState(targetPressure, thresholdScale);
        if (emergency) {
            targetPressure = 3;
        }

        // The recovery window comes from the same reactivity index as the thresholds.
        updateHysteresis(targetPressure, RECOVERY_TICKS_BY_REACTIVITY[reactivityIndex]);
    }

    /**
     * Samples server MSPT trend once per server tick to detect sudden integrated-server spikes.
     */
    public static synchronized void onServerTick() {
        if (!PauCClient.isBudgetActive()) {
            return;
        }

        float latestMspt = IntegratedServerLoadController.getLatestAverageMspt();
        float smoothedMspt = IntegratedServerLoadController.getSmoothedMspt();
        // No spike is measured unless both MSPT readings are positive.
        if (latestMspt <= 0.0f || smoothedMspt <= 0.0f) {
            return;
        }

        int reactivityIndex = getReactivityIndex();
        float thresholdScale = THRESHOLD_SCALE_BY_REACTIVITY[reactivityIndex];
        // Example at scale 1.0: latest 60 against smoothed 50 gives a delta of 10, above the 4.0
        // cut-off, adding 8.5 to the score.
        float msptDelta = latestMspt - smoothedMspt;
        float deltaThreshold = 4.0f * thresholdScale;
        if (msptDelta > deltaThreshold) {
            serverSpikeScore = Math.min(SERVER_SPIKE_SCORE_MAX, serverSpikeScore + msptDelta * 0.85f);
        }
    }

    /**
     * Observes entity joins to infer spawn-burst pressure from local/integrated worlds.
     *
     * @param event Forge join event for an entity entering a level.
     */
    public static synchronized void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!PauCClient.isBudgetActive() || event == null || event.getEntity() == null) {
            return;
        }

        Entity entity = event.getEntity();
        // On a level whose m_5776_() is true, joins count at full weight toward the spawn score;
        // otherwise only server levels accepted by IntegratedServerLoadController feed the spike
        // score.
        if (event.getLevel().m_5776_()) {
            spawnBurstScore = Math.min(SPAWN_SCORE_MAX, spawnBurstScore + resolveEntitySpawnWeight(entity));
            return;
        }

        if (event.getLevel() instanceof ServerLevel serverLevel
                && IntegratedServerLoadController.isActiveFor(serverLevel)) {
            // Server-side joins count at 55% weight, e.g. a projectile adds 2.25 × 0.55 ≈ 1.24.
            serverSpikeScore = Math.min(SERVER_SPIKE_SCORE_MAX, serverSpikeScore + resolveEntitySpawnWeight(entity) * 0.55f);
        }
    }

    /**
     * Clears all smoothed signals and hysteresis state.
     */
    public static synchronized void reset() {
        spawnBurstScore = 0.0f;
        serverSpikeScore = 0.0f;
        smoothedChunkBackPressure = 0.0f;
        smoothedParticlePressure = 0.0f;
        smoothedFrameOverrunRatio = 1.0f;
        smoothedMemoryUsage = 0.0f;
        pressureLevel = 0;
        clientPressureLevel = 0;
        serverPressureLevel = 0;
        memoryPressureLevel = 0;
        recoveryTicks = 0;
        emergency = false;
    }

    /**
     * Returns the fused pressure level (0..3).
     */
    public static int getPressureLevel() {
        return pressureLevel;
    }

    /**
     * Returns client-only pressure level (0..3).
     */
    public static int getClientPressureLevel() {
        return clientPressureLevel;
    }

    /**
     * Returns server-only pressure level (0..3).
     */
    public static int getServerPressureLevel() {
        return serverPressureLevel;
    }

    /**
     * Returns memory-only pressure level (0..3).
     */
    public static int getMemoryPressureLevel() {
        return memoryPressureLevel;
    }

    /**
     * True when fused state has crossed an emergency threshold.
     */
    public static boolean isEmergency() {
        return emergency;
    }

    /**
     * Far-field distance scalar for the current pressure level.
     */
    public static double getFarFieldDistanceScalar() {
        // Level 3 in emergency yields 0.68 × 0.90 = 0.612; any level outside 1..3 uses 1.0.
        double baseScalar;
        switch (pressureLevel) {
            case 1 -> baseScalar = 0.92;
            case 2 -> baseScalar = 0.80;
            case 3 -> baseScalar = 0.68;
            default -> baseScalar = 1.0;
        }
        if (emergency) {
            return baseScalar * 0.90;
        }
        return baseScalar;
    }

    /**
     * Chunk budget penalty scalar for the current pressure level.
     */
    public static double getChunkBudgetScalarPenalty() {
        // Level 3 in emergency yields 0.52 × 0.85 = 0.442.
        double basePenalty;
        switch (pressureLevel) {
            case 1 -> basePenalty = 0.88;
            case 2 -> basePenalty = 0.72;
            case 3 -> basePenalty = 0.52;
            default -> basePenalty = 1.0;
        }
        if (emergency) {
            return basePenalty * 0.85;
        }
        return basePenalty;
    }

    /**
     * Streaming distance scalar for the current pressure level.
     */
    public static double getStreamingDistanceScalar() {
        // Level 3 in emergency yields 0.70 × 0.88 = 0.616.
        double baseScalar;
        switch (pressureLevel) {
            case 1 -> baseScalar = 0.94;
            case 2 -> baseScalar = 0.82;
            case 3 -> baseScalar = 0.70;
            default -> baseScalar = 1.0;
        }
        if (emergency) {
            return baseScalar * 0.88;
        }
        return baseScalar;
    }

    /**
     * Checks run in order, so an entity matching several types gets the first weight: a projectile
     * that is also an Enemy scores 2.25.
     */
    private static float resolveEntitySpawnWeight(Entity entity) {
        if (entity instanceof Projectile) {
            return 2.25f;
        }
        if (entity instanceof Enemy) {
            return 1.75f;
        }
        if (entity instanceof Player) {
            return 0.65f;
        }
        if (entity instanceof LivingEntity) {
            return 1.1f;
        }
        return 0.45f;
    }

    /**
     * Each signal is graded on its own scale and the worst grade wins; the latency level is taken
     * as-is without threshold scaling.
     */
    private static int computeClientPressureLevel(float thresholdScale) {
        int spawnPressure = levelFromThresholds(spawnBurstScore, 16.0f, 36.0f, 72.0f, thresholdScale);
        int chunkPressure = levelFromThresholds(smoothedChunkBackPressure, 0.18f, 0.45f, 0.75f, thresholdScale);
        int particlePressure = levelFromThresholds(smoothedParticlePressure, 0.95f, 1.10f, 1.30f, thresholdScale);
        // At scale 1.0, 25 ms stabilized against a 16.67 ms target gives a ratio of about 1.5,
        // which clears 1.45 and grades 3.
        int framePressure = levelFromThresholds(smoothedFrameOverrunRatio, 1.06f, 1.20f, 1.45f, thresholdScale);
        int latencyPressure = LatencyController.getPressureLevel();

        return Math.max(latencyPressure, Math.max(spawnPressure,
                Math.max(chunkPressure, Math.max(particlePressure, framePressure))));
    }

    private static int computeServerPressureLevel(float thresholdScale) {
        int baseServerPressure = IntegratedServerLoadController.getPressureLevel();
        float latestMspt = IntegratedServerLoadController.getLatestAverageMspt();
        int msptPressure = 0;
        // A non-positive MSPT reading leaves the MSPT grade at 0.
        if (latestMspt > 0.0f) {
            msptPressure = levelFromThresholds(latestMspt, 44.0f, 52.0f, 62.0f, thresholdScale);
        }
        int spikePressure = levelFromThresholds(serverSpikeScore, 10.0f, 22.0f, 36.0f, thresholdScale);
        return Math.max(baseServerPressure, Math.max(msptPressure, spikePressure));
    }

    private static int computeMemoryPressureLevel(float thresholdScale) {
        return levelFromThresholds(smoothedMemoryUsage, 0.885f, 0.935f, 0.975f, thresholdScale);
    }

    /**
     * Memory and frame-ratio limits are fixed, while the spike, spawn and MSPT limits scale with
     * reactivity.
     */
    private static boolean isEmergencyState(int targetPressure, float thresholdScale) {
        if (targetPressure < 3) {
            return false;
        }
        return smoothedMemoryUsage >= 0.975f
                || smoothedFrameOverrunRatio >= 1.55f
                || serverSpikeScore >= 34.0f * thresholdScale
                || spawnBurstScore >= 95.0f * thresholdScale
                || IntegratedServerLoadController.getLatestAverageMspt() >= 65.0f * thresholdScale;
    }

    /**
     * Rises at once to any higher target; a lower target must persist for baseRecoveryTicks plus
     * four per current level, at least eight, before the level drops one step, never below the
     * target. At reactivity 5 and level 3 that is 18 + 12 = 30 ticks to reach 2.
     */
    private static void updateHysteresis(int targetPressure, int baseRecoveryTicks) {
        if (targetPressure > pressureLevel) {
            pressureLevel = targetPressure;
            recoveryTicks = 0;
            return;
        }

        if (targetPressure == pressureLevel) {
            recoveryTicks = 0;
            return;
        }

        recoveryTicks++;
        int required = baseRecoveryTicks + pressureLevel * 4;
        required = Math.max(8, required);
        if (recoveryTicks >= required) {
            pressureLevel = Math.max(targetPressure, pressureLevel - 1);
            recoveryTicks = 0;
        }
    }

    private static float computeFrameOverrunRatio() {
        float targetFrameMillis = BottleneckController.getTargetFrameMillis();
        float stabilizedFrameMillis = LatencyController.getStabilizedFrameMillis();
        // Missing frame data reads as exactly on target, a ratio of 1.0.
        if (targetFrameMillis <= 0.0f || stabilizedFrameMillis <= 0.0f) {
            return 1.0f;
        }
        return stabilizedFrameMillis / targetFrameMillis;
    }

    private static float computeMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        if (maxMemory <= 0L) {
            return 0.0f;
        }

        // Used heap over maximum heap, e.g. 900 MB used of 1000 MB gives 0.9, a memory grade of 1
        // at scale 1.0.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        return (float) usedMemory / maxMemory;
    }

    private static float smooth(float previous, float current) {
        // A zero or negative previous value adopts the new sample directly; otherwise, e.g., 0.5
        // moving toward 1.0 becomes 0.62.
        if (previous <= 0.0f) {
            return current;
        }
        return previous + (current - previous) * SMOOTHING_FACTOR;
    }

    /**
     * Thresholds are checked from critical down, so the highest band reached wins, and a value
     * equal to a threshold counts as reaching it.
     */
    private static int levelFromThresholds(float value, float soft, float hard, float critical, float thresholdScale) {
        float resolvedSoft = soft * thresholdScale;
        float resolvedHard = hard * thresholdScale;
        float resolvedCritical = critical * thresholdScale;

        if (value >= resolvedCritical) {
            return 3;
        }
        if (value >= resolvedHard) {
            return 2;
        }
        if (value >= resolvedSoft) {
            return 1;
        }
        return 0;
    }

    /**
     * Clamps the configured level into 1..10 so indexing the reactivity tables cannot go out of
     * bounds.
     */
    private static int getReactivityIndex() {
        int level = PauCClient.getDynamicReactivityLevel();
        if (level < REACTIVITY_LEVEL_MIN) {
            return REACTIVITY_LEVEL_MIN;
        }
        if (level > REACTIVITY_LEVEL_MAX) {
            return REACTIVITY_LEVEL_MAX;
        }
        return level;
    }
}
