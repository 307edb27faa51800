/*
 * Keeps a four-state load mode and a calm-tick counter in static fields, updated once per client
 * tick by onClientTick from the pressure levels of the latency, integrated-server and event
 * controllers, frame-time jitter and the bottleneck state. Each tick folds those inputs into a
 * 0..3 score. A score of 3 jumps straight to PANIC, while lower scores step the mode down through
 * RECOVERY only after a run of calmer ticks whose length depends on the reactivity level. The
 * getters turn the current mode, plus live event pressure, emergency and low-latency flags, into
 * scalars, caps, intervals and thresholds for chunk streaming, dynamic resolution, simulation
 * distance and server cadence.
 */
package pauc.pain_au_choc;

public final class RuntimePerformanceGovernor {
    private static final int REACTIVITY_LEVEL_MIN = 1;
    private static final int REACTIVITY_LEVEL_MAX = 10;
    // Indexed by reactivity level (1..10); index 0 is unused.
    private static final float[] PRESSURE_JITTER_THRESHOLD_BY_REACTIVITY = new float[] {
        0.0f, 3.4f, 3.1f, 2.9f, 2.7f, 2.5f, 2.3f, 2.1f, 2.0f, 1.9f, 1.8f
    };
    /**
     * At every reactivity level the panic threshold sits about 1.8 ms above the pressure
     * threshold, so jitter must grow well past the pressure trigger before PANIC is forced.
     */
    private static final float[] PANIC_JITTER_THRESHOLD_BY_REACTIVITY = new float[] {
        0.0f, 5.2f, 4.9f, 4.7f, 4.5f, 4.3f, 4.1f, 3.9f, 3.8f, 3.7f, 3.6f
    };
    /**
     * Consecutive non-panic ticks needed before PANIC falls to RECOVERY; higher reactivity levels
     * wait longer.
     */
    private static final int[] PANIC_TO_RECOVERY_TICKS_BY_REACTIVITY = new int[] {
        0, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };
    private static final int[] PRESSURE_TO_RECOVERY_TICKS_BY_REACTIVITY = new int[] {
        0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };
    /**
     * Calm ticks needed to leave RECOVERY for NORMAL, the longest wait of the three tables.
     */
    private static final int[] RECOVERY_TO_NORMAL_TICKS_BY_REACTIVITY = new int[] {
        0, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36
    };
    /**
     * Low-latency mode lowers both jitter thresholds by this amount and lengthens every tick wait
     * by the bonus below, so it escalates sooner and relaxes later.
     */
    private static final float LOW_LATENCY_JITTER_THRESHOLD_BONUS = 0.2f;
    private static final int LOW_LATENCY_RECOVERY_TICKS_BONUS = 2;
    private static final double LOW_LATENCY_CPU_PRESSURE_BONUS = 0.90D;
    /**
     * Shared by every getter below; only onClientTick and reset write these.
     */
    private static Mode mode = Mode.NORMAL;
    private static int stableTicks = 0;

    public enum Mode {
        NORMAL,
        PRESSURE,
        PANIC,
        RECOVERY
    }

    private RuntimePerformanceGovernor() {
    }

    public static void onClientTick() {
        // With the budget inactive the mode is forced back to NORMAL each tick, so re-enabling
        // always starts from a clean state.
        if (!PauCClient.isBudgetActive()) {
            reset();
            return;
        }

        int clientPressure = LatencyController.getPressureLevel();
        int serverPressure = IntegratedServerLoadController.getPressureLevel();
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        boolean emergencyEvent = RuntimeEventPressureController.isEmergency();
        float jitterMillis = LatencyController.getFrameTimeJitterMillis();
        BottleneckController.BottleneckState bottleneckState = BottleneckController.getState();
        // Resolution scale just above the configured minimum, capped at 1.0; e.g. a minimum of 0.5
        // gives 0.55, and a minimum of 0.98 gives 1.0.
        double emergencyScale = Math.min(1.0D, PauCClient.getDynamicResolutionMinScale() + 0.05D);

        int reactivityIndex = getReactivityIndex();
        float pressureJitterThreshold = PRESSURE_JITTER_THRESHOLD_BY_REACTIVITY[reactivityIndex];
        float panicJitterThreshold = PANIC_JITTER_THRESHOLD_BY_REACTIVITY[reactivityIndex];
        int panicToRecoveryTicks = PANIC_TO_RECOVERY_TICKS_BY_REACTIVITY[reactivityIndex];
        int pressureToRecoveryTicks = PRESSURE_TO_RECOVERY_TICKS_BY_REACTIVITY[reactivityIndex];
        int recoveryToNormalTicks = RECOVERY_TO_NORMAL_TICKS_BY_REACTIVITY[reactivityIndex];

        if (PauCClient.isLowLatencyModeEnabled()) {
            pressureJitterThreshold -= LOW_LATENCY_JITTER_THRESHOLD_BONUS;
            panicJitterThreshold -= LOW_LATENCY_JITTER_THRESHOLD_BONUS;
            panicToRecoveryTicks += LOW_LATENCY_RECOVERY_TICKS_BONUS;
            pressureToRecoveryTicks += LOW_LATENCY_RECOVERY_TICKS_BONUS;
            recoveryToNormalTicks += LOW_LATENCY_RECOVERY_TICKS_BONUS;
        }

        // Lower bounds on the tuned values; with the current tables even level 10 in low-latency
        // mode gives 1.6 and 3.4 ms, and tick waits of at least 8, 6 and 18, so these floors do
        // not bind.
        pressureJitterThreshold = Math.max(1.4f, pressureJitterThreshold);
        panicJitterThreshold = Math.max(2.8f, panicJitterThreshold);
        panicToRecoveryTicks = Math.max(6, panicToRecoveryTicks);
        pressureToRecoveryTicks = Math.max(4, pressureToRecoveryTicks);
        recoveryToNormalTicks = Math.max(12, recoveryToNormalTicks);

        // Score 0 = normal, 1..2 = pressure, 3 = panic.
        int pressureScore = Math.max(clientPressure, Math.max(serverPressure, eventPressure));
        // Any imbalance between CPU and GPU counts as at least mild pressure.
        if (bottleneckState != BottleneckController.BottleneckState.BALANCED) {
            pressureScore = Math.max(pressureScore, 1);
        }
        // Example at level 5 without low latency: thresholds are 2.5 and 4.3 ms, so 3.0 ms jitter
        // scores 2 and 4.5 ms scores 3.
        if (jitterMillis >= pressureJitterThreshold) {
            pressureScore = Math.max(pressureScore, 2);
        }
        if (jitterMillis >= panicJitterThreshold || emergencyEvent) {
            pressureScore = 3;
        }
        // When the GPU is the bottleneck and resolution is already within 0.05 of its minimum,
        // there is no room left to shed load, so low-latency mode treats it as panic.
        if (PauCClient.isLowLatencyModeEnabled()
            && bottleneckState == BottleneckController.BottleneckState.GPU_BOUND
            && DynamicResolutionController.getCurrentScale() <= emergencyScale) {
            pressureScore = 3;
        }

        // Scores 1 and 2 both map to PRESSURE; the score only separates them from 0 and 3.
        Mode targetMode = pressureScore >= 3 ? Mode.PANIC : (pressureScore >= 1 ? Mode.PRESSURE : Mode.NORMAL);
        // Panic overrides hysteresis: entry is immediate and the calm counter restarts, so the
        // state machine below only ever sees PRESSURE or NORMAL targets.
        if (targetMode == Mode.PANIC) {
            mode = Mode.PANIC;
            stableTicks = 0;
            return;
        }

        // Downgrades need consecutive qualifying ticks, and any tick that breaks the run resets
        // stableTicks to 0.
        switch (mode) {
            case PANIC -> {
                if (targetMode == Mode.PANIC) {
                    stableTicks = 0;
                } else {
                    // Both PRESSURE and NORMAL targets count as calm here; e.g. at level 1, 8 such
                    // ticks move PANIC to RECOVERY.
                    stableTicks++;
                    if (stableTicks >= panicToRecoveryTicks) {
                        mode = Mode.RECOVERY;
                        stableTicks = 0;
                    }
                }
            }
            case PRESSURE -> {
                // Only NORMAL targets count toward leaving PRESSURE, and it exits through RECOVERY
                // rather than straight to NORMAL.
                if (targetMode == Mode.PRESSURE) {
                    stableTicks = 0;
                } else {
                    stableTicks++;
                    if (stableTicks >= pressureToRecoveryTicks) {
                        mode = Mode.RECOVERY;
                        stableTicks = 0;
                    }
                }
            }
            case RECOVERY -> {
                // Recovery is abandoned on the first pressured tick, with no counting.
                if (targetMode == Mode.PRESSURE) {
                    mode = Mode.PRESSURE;
                    stableTicks = 0;
                } else {
                    // Example at level 1: 18 consecutive NORMAL targets, or 20 in low-latency
                    // mode, are needed to return to NORMAL.
                    stableTicks++;
                    if (stableTicks >= recoveryToNormalTicks) {
                        mode = Mode.NORMAL;
                        stableTicks = 0;
                    }
                }
            }
            // Escalation from NORMAL is immediate; the counter is kept at 0 either way.
            case NORMAL -> {
                if (targetMode == Mode.PRESSURE) {
                    mode = Mode.PRESSURE;
                }
                stableTicks = 0;
            }
        }
    }

    public static void reset() {
        mode = Mode.NORMAL;
        stableTicks = 0;
    }

    public static Mode getMode() {
        return mode;
    }

    public static boolean isPanicMode() {
        return mode == Mode.PANIC;
    }

    public static boolean isPressureOrWorse() {
        return mode == Mode.PRESSURE || mode == Mode.PANIC;
    }

    /**
     * Scales the chunk budget by mode, then by the event penalty. E.g. PRESSURE with a penalty of
     * 1.0 gives 0.72, or 0.648 in low-latency mode when CPU-bound.
     */
    public static double getChunkBudgetScalar() {
        double baseScalar = switch (mode) {
            case PANIC -> 0.38D;
            case PRESSURE -> 0.72D;
            case RECOVERY -> 0.55D;
            case NORMAL -> 1.0D;
        };
        baseScalar *= RuntimeEventPressureController.getChunkBudgetScalarPenalty();

        if (PauCClient.isLowLatencyModeEnabled() && BottleneckController.isCpuBound()) {
            return baseScalar * LOW_LATENCY_CPU_PRESSURE_BONUS;
        }
        return baseScalar;
    }

    /**
     * Each restriction only lowers the cap. E.g. fallback 12 in PRESSURE gives 10, and event
     * pressure 2 lowers it to 6. In NORMAL with no event pressure the fallback is returned
     * unchanged.
     */
    public static int getChunkBudgetHardCap(int fallbackCap) {
        int modeCap = switch (mode) {
            case PANIC -> 4;
            case PRESSURE -> 10;
            case RECOVERY -> 8;
            case NORMAL -> fallbackCap;
        };

        if (PauCClient.isLowLatencyModeEnabled() && BottleneckController.isCpuBound()) {
            modeCap = Math.min(modeCap, 8);
        }

        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        modeCap = switch (eventPressure) {
            case 1 -> Math.min(modeCap, 9);
            case 2 -> Math.min(modeCap, 6);
            case 3 -> Math.min(modeCap, 4);
            default -> modeCap;
        };
        if (RuntimeEventPressureController.isEmergency()) {
            modeCap = Math.min(modeCap, 3);
        }

        // The result never exceeds fallbackCap, even when a mode cap like 10 is larger.
        return Math.min(fallbackCap, modeCap);
    }

    public static double getStreamingDistanceMultiplier() {
        double baseMultiplier = switch (mode) {
            case PANIC -> 0.72D;
            case PRESSURE -> 0.90D;
            case RECOVERY -> 0.82D;
            case NORMAL -> 1.0D;
        };
        return baseMultiplier * RuntimeEventPressureController.getStreamingDistanceScalar();
    }

    /**
     * Returns a negative or zero angle adjustment. E.g. PANIC with low latency, event pressure 3
     * and an emergency gives -12 - 1.5 - 6 - 2 = -21.5 degrees.
     */
    public static double getStreamingConeTighteningDegrees() {
        double tightening = switch (mode) {
            case PANIC -> -12.0D;
            case PRESSURE -> -5.0D;
            case RECOVERY -> -7.0D;
            case NORMAL -> 0.0D;
        };
        if (PauCClient.isLowLatencyModeEnabled()) {
            tightening -= 1.5D;
        }
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure > 0) {
            tightening -= eventPressure * 2.0D;
        }
        if (RuntimeEventPressureController.isEmergency()) {
            tightening -= 2.0D;
        }
        return tightening;
    }

    /**
     * Rear streaming stops in PANIC, at event pressure 2 or more, or in low-latency PRESSURE when
     * CPU-bound.
     */
    public static boolean shouldFreezeRearStreaming() {
        return mode == Mode.PANIC
            || RuntimeEventPressureController.getPressureLevel() >= 2
            || (PauCClient.isLowLatencyModeEnabled() && mode == Mode.PRESSURE && BottleneckController.isCpuBound());
    }

    /**
     * Shorter intervals mean more frequent resolution updates. E.g. base 10 in PRESSURE gives 5,
     * or 4 with low latency. Base 3 gives max(2, 1) = 2. Event pressure 2 or more forces
     * every-tick updates.
     */
    public static int getDynamicResolutionUpdateInterval(int baseInterval) {
        int interval = switch (mode) {
            case PANIC -> 1;
            case PRESSURE -> Math.max(2, baseInterval / 2);
            case RECOVERY -> Math.max(2, baseInterval / 2);
            case NORMAL -> baseInterval;
        };
        if (PauCClient.isLowLatencyModeEnabled()) {
            interval = Math.max(1, interval - 1);
        }
        if (RuntimeEventPressureController.getPressureLevel() >= 2) {
            interval = 1;
        }
        return interval;
    }

    /**
     * The multiplier only grows. E.g. PANIC with low latency, event pressure 2 and an emergency
     * gives 2.5 + 0.2 + 0.48 + 0.3 = 3.48 times baseStep.
     */
    public static double getDynamicResolutionDownStep(double baseStep) {
        double multiplier = switch (mode) {
            case PANIC -> 2.5D;
            case PRESSURE -> 1.58D;
            case RECOVERY -> 1.60D;
            case NORMAL -> 1.0D;
        };
        if (PauCClient.isLowLatencyModeEnabled()) {
            multiplier += 0.20D;
        }
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure > 0) {
            multiplier += eventPressure * 0.24D;
        }
        if (RuntimeEventPressureController.isEmergency()) {
            multiplier += 0.30D;
        }
        return baseStep * multiplier;
    }

    /**
     * Reductions compound multiplicatively. E.g. PRESSURE with event pressure 3 gives 0.52 * 0.46
     * = 0.2392. The 0.30 floor binds only above level 3, where 1 - 0.72 = 0.28.
     */
    public static double getDynamicResolutionUpStep(double baseStep) {
        double multiplier = switch (mode) {
            case PANIC -> 0.22D;
            case PRESSURE -> 0.52D;
            case RECOVERY -> 0.36D;
            case NORMAL -> 1.0D;
        };

        if (PauCClient.isLowLatencyModeEnabled()) {
            multiplier *= 0.85D;
        }
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure > 0) {
            multiplier *= Math.max(0.30D, 1.0D - (eventPressure * 0.18D));
        }
        if (RuntimeEventPressureController.isEmergency()) {
            multiplier *= 0.65D;
        }
        return baseStep * multiplier;
    }

    /**
     * Only ever raises baseRatio. E.g. event pressure 3 demands at least 1.036 in any mode.
     */
    public static double getDynamicResolutionLowThresholdRatio(double baseRatio) {
        double ratio = switch (mode) {
            case PANIC -> Math.max(baseRatio, 1.04D);
            case PRESSURE -> Math.max(baseRatio, 1.005D);
            case RECOVERY -> Math.max(baseRatio, 1.01D);
            case NORMAL -> baseRatio;
        };
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure > 0) {
            ratio = Math.max(ratio, 1.0D + eventPressure * 0.012D);
        }
        return ratio;
    }

    /**
     * Same raising rule as the low ratio, with higher minimums; event pressure 2 gives at least
     * 1.10.
     */
    public static double getDynamicResolutionHighThresholdRatio(double baseRatio) {
        double ratio = switch (mode) {
            case PANIC -> Math.max(baseRatio, 1.11D);
            case PRESSURE -> Math.max(baseRatio, 1.07D);
            case RECOVERY -> Math.max(baseRatio, 1.09D);
            case NORMAL -> baseRatio;
        };
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure > 0) {
            ratio = Math.max(ratio, 1.04D + eventPressure * 0.03D);
        }
        return ratio;
    }

    /**
     * An event emergency forces the drop in any mode. Otherwise it is forced only in PANIC, when
     * GPU-bound or in low-latency mode.
     */
    public static boolean shouldForceDynamicResolutionEmergencyDrop() {
        return (mode == Mode.PANIC && (BottleneckController.isGpuBound() || PauCClient.isLowLatencyModeEnabled()))
            || RuntimeEventPressureController.isEmergency();
    }

    /**
     * Returns the lower of the base distance and a mode floor tightened by event pressure. E.g.
     * base 8 in PRESSURE with event pressure 2 gives 3, while base 2 stays 2.
     */
    public static int getSimulationDistanceFloor(int baseSimulationDistance) {
        int floor = switch (mode) {
            case PANIC -> 2;
            case PRESSURE -> 4;
            case RECOVERY -> 4;
            case NORMAL -> 5;
        };
        int eventPressure = RuntimeEventPressureController.getPressureLevel();
        if (eventPressure >= 2) {
            floor = Math.min(floor, 3);
        }
        if (eventPressure >= 3) {
            floor = Math.min(floor, 2);
        }
        return Math.min(baseSimulationDistance, floor);
    }

    /**
     * More samples are required before simulation distance recovers under load. E.g. base 4 in
     * PANIC with low latency and event pressure 1 gives 4 + 3 + 1 + 2 = 10.
     */
    public static int getSimulationRecoverySamples(int baseSamples) {
        int adjusted = switch (mode) {
            case PANIC -> baseSamples + 3;
            case PRESSURE -> baseSamples + 2;
            case RECOVERY -> baseSamples + 2;
            case NORMAL -> baseSamples;
        };
        if (PauCClient.isLowLatencyModeEnabled()) {
            adjusted += 1;
        }
        adjusted += RuntimeEventPressureController.getPressureLevel() * 2;
        return adjusted;
    }

    /**
     * E.g. base 20 in RECOVERY with event pressure 2 and an emergency gives 20 + 60 + 70 + 40 =
     * 190 ticks.
     */
    public static int getSimulationAdjustmentCooldown(int baseCooldownTicks) {
        int cooldown = switch (mode) {
            case PANIC -> baseCooldownTicks + 100;
            case PRESSURE -> baseCooldownTicks + 50;
            case RECOVERY -> baseCooldownTicks + 60;
            case NORMAL -> baseCooldownTicks;
        };
        cooldown += RuntimeEventPressureController.getPressureLevel() * 35;
        if (RuntimeEventPressureController.isEmergency()) {
            cooldown += 40;
        }
        return cooldown;
    }

    /**
     * The penalty is additive and starts at 0 in NORMAL. E.g. PANIC with event pressure 3 and an
     * emergency gives 7, or 8 in low-latency mode when CPU-bound.
     */
    public static int getServerCadencePenalty() {
        int penalty = switch (mode) {
            case PANIC -> 3;
            case PRESSURE -> 1;
            case RECOVERY -> 2;
            case NORMAL -> 0;
        };
        if (PauCClient.isLowLatencyModeEnabled() && BottleneckController.isCpuBound()) {
            penalty += 1;
        }
        penalty += RuntimeEventPressureController.getPressureLevel();
        if (RuntimeEventPressureController.isEmergency()) {
            penalty += 1;
        }
        return penalty;
    }

    public static int getEventPressureLevel() {
        return RuntimeEventPressureController.getPressureLevel();
    }

    /**
     * Clamps the configured level to 1..10 so table lookups never use the unused slot 0 or run
     * past the end.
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

    /**
     * Unlike the other low-latency checks here, this one also requires PauCClient.isEnabled().
     */
    public static boolean isLowLatencyRuntimeActive() {
        return PauCClient.isEnabled() && PauCClient.isLowLatencyModeEnabled();
    }
}
