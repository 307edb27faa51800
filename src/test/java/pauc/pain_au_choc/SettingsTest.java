/*
 * Writes settings files through TestSettings.load and checks what PauCInteropApi reports for them:
 * values read back, defaults when the file is missing, the master switch and the bands of the
 * quality label.
 */
package pauc.pain_au_choc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pauc.pain_au_choc.TestSettings.load;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class SettingsTest {
	@Test
	void statusCallsReportTheSettingsFile() throws Exception {
		load("budget=false", "gpuBottleneckDetector=false", "lowLatencyMode=true", "targetFps=100",
			"dynamicReactivityLevel=15", "operationalQualityLevel=8", "cpuInvolvementLevel=0");

		assertTrue(PauCInteropApi.isEnabled());
		assertFalse(PauCInteropApi.isBudgetActive());
		assertFalse(PauCInteropApi.isGpuBottleneckDetectorActive());
		// Dynamic resolution stays on although budget=false, so its switch does not follow the
		// budget one.
		assertTrue(PauCInteropApi.isDynamicResolutionActive());
		assertTrue(PauCInteropApi.isLowLatencyModeEnabled());
		// targetFps=100 gives 1000 / 100 = 10 ms per frame.
		assertEquals(10.0f, PauCInteropApi.getTargetFrameMillis(), 1e-4f);
		// The 15 written above is reported as 10, and cpuInvolvementLevel=0 below as 1.
		assertEquals(10, PauCInteropApi.getDynamicReactivityLevel());
		assertEquals(10, PauCInteropApi.getQualityLevel());
		assertEquals(8, PauCInteropApi.getOperationalQualityLevel());
		assertEquals(1, PauCInteropApi.getCpuInvolvementLevel());
		assertEquals("Quality", PauCInteropApi.getQualityLabel());
	}

	@Test
	void missingFileKeepsEveryDefault() throws Exception {
		load("lowLatencyMode=true");
		// The previous load turned low-latency mode on; reading a missing file turns it back off,
		// so defaults replace earlier values rather than keeping them.
		PauCClient.loadSettings(Path.of("no-such-dir", "pain_au_choc-client.properties"));

		assertTrue(PauCInteropApi.isBudgetActive());
		assertTrue(PauCInteropApi.isAdaptiveSimulationDistanceActive());
		assertTrue(PauCInteropApi.isFrameTimeStabilizerActive());
		assertTrue(PauCInteropApi.isGpuBottleneckDetectorActive());
		assertFalse(PauCInteropApi.isLowLatencyModeEnabled());
		// The default target of 60 fps gives 1000 / 60, about 16.67 ms.
		assertEquals(1000.0f / 60, PauCInteropApi.getTargetFrameMillis(), 1e-4f);
		assertEquals(0.5D, PauCClient.getDynamicResolutionMinScale());
		assertEquals(5, PauCInteropApi.getDynamicReactivityLevel());
		assertEquals("Balanced", PauCInteropApi.getQualityLabel());
	}

	@Test
	void disablingTheModTurnsEveryFeatureOff() throws Exception {
		// The missing-file test shows these features on by default; enabled=false alone switches
		// all of them off.
		load("enabled=false");

		assertFalse(PauCInteropApi.isEnabled());
		assertFalse(PauCInteropApi.isBudgetActive());
		assertFalse(PauCInteropApi.isDynamicResolutionActive());
		assertFalse(PauCInteropApi.isAdaptiveSimulationDistanceActive());
		assertFalse(PauCInteropApi.isFrameTimeStabilizerActive());
		assertFalse(PauCInteropApi.isGpuBottleneckDetectorActive());
	}

	@Test
	void qualityLabelNamesTheBandOfTheOperationalLevel() throws Exception {
		String[] expected = {"Performance", "Performance", "Balanced", "Balanced", "Quality"};
		// Both edges of each band are checked: 0 and 3 give Performance, 4 and 7 Balanced, 8
		// Quality.
		int[] levels = {0, 3, 4, 7, 8};
		for (int i = 0; i < levels.length; i++) {
			load("operationalQualityLevel=" + levels[i]);
			assertEquals(expected[i], PauCInteropApi.getQualityLabel(), "level " + levels[i]);
		}
	}
}
