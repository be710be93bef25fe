/*
 * Checks the screen's behaviour without running any sweeps. Most tests fill Store before launch,
 * or change settings on screen, and then use restart() to confirm that a new MainViewModel reads
 * back what Store kept. All text checks match whole text, so a label that only contains the
 * expected words does not count.
 */
package com.welnoro.audiotester

import android.content.pm.PackageManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }
    private fun hides(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    /**
     * The temperature field is found by its label and its ability to take text, so it is not
     * confused with the speaker-name field.
     */
    private val temperatureField get() = compose.onNode(hasSetTextAction() and hasText("Temperature (°C)"))

    /**
     * Fixture: a 2 ms full calibration and a 3 ms sub calibration, plus three results. The Woofer
     * result is sub band, is frame-locked, and has a raw time under its calibration.
     */
    private fun storeResults() {
        val store = Store(app)
        store.setCalibration(Band.FULL, Calibration(2.0, 0.1, TimingMethod.TIMESTAMP, 0))
        store.setCalibration(Band.SUB, Calibration(3.0, 0.2, TimingMethod.TIMESTAMP, 0))
        store.measurements = listOf(
            SpeakerMeasurement(1, "Left", 12.0, 0.1, 30.0, TimingMethod.TIMESTAMP),
            SpeakerMeasurement(2, "Right", 9.5, 0.2, 28.0, TimingMethod.TIMESTAMP),
            SpeakerMeasurement(3, "Woofer", 2.5, 0.3, 20.0, TimingMethod.FRAME_LOCKED, Band.SUB),
        )
    }

    @Test fun opensOnItsScreen() {
        launchApp()
        shows("Audio Tester", "Test volume", "1 · Calibrate", "2 · Measure at listening position",
            "Calibrate · Full range", "Not calibrated for full range")
    }

    @Test fun advancedSwitchShowsAdvancedPartsAndIsKept() {
        val scenario = launchApp()
        hides("Temperature (°C)", "Output level: -12 dBFS")
        compose.onNode(isToggleable()).performClick()
        shows("Temperature (°C)", "Output level: -12 dBFS")
        scenario.restart()
        compose.onNode(isToggleable()).assertIsOn()
        shows("Output level: -12 dBFS")
        compose.onNode(isToggleable()).performClick()
        hides("Output level: -12 dBFS")
        shows("Test volume")
    }

    @Test fun temperatureSetsSpeedOfSoundWithinRangeAndIsKept() {
        Store(app).advanced = true
        val scenario = launchApp()
        // 343.2 m/s is the speed shown for the default 20 °C.
        shows("c = 343.2 m/s")
        // A comma is accepted as the decimal separator, so "-5,5" is read as -5.5 °C.
        temperatureField.performTextReplacement("-5,5")
        shows("c = 327.9 m/s")
        // An unfinished number stays in the field as typed, so the user can keep typing.
        temperatureField.performTextReplacement("2,")
        temperatureField.assert(hasText("2,"))
        temperatureField.performTextReplacement("30")
        shows("c = 349.0 m/s")
        // Out-of-range or unreadable text stays in the field but leaves c at the last accepted 30
        // °C.
        for (ignored in listOf("99", "-")) {
            temperatureField.performTextReplacement(ignored)
            temperatureField.assert(hasText(ignored))
            shows("c = 349.0 m/s")
        }
        scenario.restart()
        shows("c = 349.0 m/s")
        // After restart, the field shows the stored value formatted as a Double.
        temperatureField.assert(hasText("30.0"))
    }

    @Test fun volumeSliderKeepsWholeDecibels() {
        Store(app).advanced = true
        val scenario = launchApp()
        // The slider keeps whole decibels, so -6.4 is stored and shown as -6.
        compose.slideVolume(-6.4f)
        shows("Output level: -6 dBFS")
        scenario.restart()
        shows("Output level: -6 dBFS")
        assertEquals(-6.0, Store(app).outputGainDb, 0.0)
    }

    @Test fun bandChoiceHasItsOwnCalibrationAndIsKept() {
        Store(app).setCalibration(Band.FULL, Calibration(2.0, 0.1, TimingMethod.TIMESTAMP, 0))
        val scenario = launchApp()
        shows("Calibrated ✓", "Calibrate · Full range")
        compose.tap("Sub")
        // Switching to Sub relabels both buttons and shows the sub calibration state. The
        // full-range calibration is not reused for sub.
        shows("Calibrate · Sub", "Measure · Sub", "Not calibrated for sub", "Calibrate sub first.")
        hides("Calibrated ✓")
        scenario.restart()
        shows("Calibrate · Sub", "Not calibrated for sub")
        assertEquals(Band.SUB, Store(app).band)
    }

    @Test fun resultsListShowsDistancesAndAdvancedDetails() {
        storeResults()
        launchApp()
        // Distance is raw minus the band's calibration, times 343.2 m/s. Left: (12 − 2) ms gives
        // 3.43 m. Right: 7.5 ms gives 2.57 m. Woofer: (2.5 − 3) ms gives -0.17 m.
        shows("Left", "3.43 m", "Right", "2.57 m", "Woofer  (sub)", "-0.17 m")
        compose.onNode(isToggleable()).performClick()
        // The expected DSP delays are 12.00 ms minus each raw time: 0.00, 2.50 and 9.50.
        shows("10.00 ms   3.43 m\nDSP delay 0.00 ms", "7.50 ms   2.57 m\nDSP delay 2.50 ms",
            "-0.50 ms   -0.17 m\nDSP delay 9.50 ms", "raw 12.00 ms · spread 0.10 · q 30 dB")
        // The Woofer was measured frame-locked against a timestamp calibration, and its negative
        // distance adds the second warning.
        compose.onNodeWithText("Timing method differs from calibration — re-measure.").assertExists()
        compose.onNodeWithText("Negative: calibration was probably not taken right at the speaker.")
            .assertExists()
    }

    @Test fun deleteRemovesOneResult() {
        storeResults()
        val scenario = launchApp()
        // Index 1 is the Delete button of the second row, Right.
        compose.onAllNodesWithText("Delete")[1].performClick()
        hides("Right")
        shows("Left", "Woofer  (sub)")
        scenario.restart()
        hides("Right")
        shows("Left", "Woofer  (sub)")
    }

    @Test fun clearRemovesAllResultsAndRestartsNames() {
        storeResults()
        val scenario = launchApp()
        // With three stored results, the next default name is Speaker 4. After Clear, numbering
        // starts again at 1.
        shows("Speaker 4")
        compose.onNodeWithText("Clear").performClick()
        hides("Results", "Left")
        shows("Speaker 1")
        scenario.restart()
        hides("Results")
        assertEquals(emptyList<SpeakerMeasurement>(), Store(app).measurements)
    }

    @Test fun refusedMicrophoneIsExplainedAndNothingRuns() {
        val scenario = launchApp()
        compose.onNodeWithText("Calibrate · Full range").performClick()
        // The shadow records the permission request the tap made, which is answered here as
        // denied.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        shows("Microphone permission is needed to measure.", "Not calibrated for full range")
        assertNull(Store(app).calibration(Band.FULL))
    }
}
