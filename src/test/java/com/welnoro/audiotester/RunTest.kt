/*
 * Drives whole runs from the screen: it sets the simulated device with device(), launches
 * MainActivity, taps Calibrate or Measure, and waits for tap() to see the run end. Results are
 * then checked in three places: on screen, in Store, and in the files the run leaves in filesDir.
 * Device settings written between taps apply to the next run, so one test can calibrate at one
 * distance and measure at another.
 */
package com.welnoro.audiotester

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Calibrate and Measure from the screen, through the native engine, on the AAudio stand-in. */
@RunWith(AndroidJUnit4::class)
class RunTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Without the granted permission, every tap would stop at the permission request and no run
     * would start.
     */
    @Before fun allowMicrophone() = grantMic()

    /**
     * Substring matching lets a check name part of a longer line, such as a status with details
     * after it.
     */
    private fun shows(vararg texts: String) =
        texts.forEach { compose.onNodeWithText(it, substring = true).assertExists() }

    @Test fun calibrateStoresTheRoundTrip() {
        device("delay_ms = 5")
        launchApp()
        compose.tap("Calibrate · Full range")
        shows("Calibrated ✓")
        val cal = Store(app).calibration(Band.FULL)!!
        assertEquals(5.0, cal.delayMs, 0.02)
        assertEquals(TimingMethod.TIMESTAMP, cal.method)
        // The only toggleable node is the Advanced switch. Turning it on reveals the round-trip
        // line.
        compose.onNode(isToggleable()).performClick()
        shows("Round trip 5.00 ms  (spread 0.00 ms, HW timestamps)")
    }

    @Test fun measureGivesEachSpeakersDistanceInEachBand() {
        launchApp()
        // Measure stays disabled until the selected band has a calibration.
        compose.onNodeWithText("Measure · Full range").assertIsNotEnabled()
        for (band in listOf("Full range", "Sub")) {
            compose.tap(band)
            device("delay_ms = 5")
            compose.tap("Calibrate · $band")
            // Calibration used 5 ms. Measure now hears 7.914 ms, so the result is the extra 2.914
            // ms.
            device("delay_ms = 7.914")  // 1 m further at 20 °C
            // The speaker name is replaced with a blank. The results list then shows the default
            // numbered names.
            compose.onNode(hasSetTextAction()).performTextReplacement(" ")
            compose.tap("Measure · $band")
        }
        shows("Speaker 1", "Speaker 2  (sub)")
        // Each band's 2.914 ms at 343.2 m/s comes to 1.00 m, so both result rows show it.
        compose.onAllNodesWithText("1.00 m").assertCountEquals(2)
    }

    @Test fun lastRunReportsTheRunAtTheChosenVolume() {
        device("delay_ms = 5", "level_db = -20")
        Store(app).advanced = true
        launchApp()
        compose.slideVolume(-6f)
        compose.tap("Calibrate · Full range")
        // The report names the run type and band, and lists each sweep's delay with the average
        // and spread. The last line shows the timing method, sample rate and stream details taken
        // from the simulated device.
        shows("Last run (calibration, full range)", "-29.0 dBFS", "Quality",
            "Average 5.00 ms  ±0.00 (spread 0.00)\nSweeps: 5.00  5.00  5.00  5.00  5.00  5.00  5.00  5.00",
            "HW timestamps · 48000 Hz · AAudio · MMAP out/in y/y · burst 192/192 · preset Unprocessed · xruns 0/0")
        compose.onNode(isToggleable()).performClick()
        shows("Good signal ✓")
    }

    @Test fun weakRecordingAndClosedDeviceAreReported() {
        device("delay_ms = 5", "level_db = -60", "noise_db = -45")  // 30 dB under the noise
        launchApp()
        compose.tap("Calibrate · Full range")
        shows("No usable sweep detected (correlation too weak). Raise the level or move closer.")
        assertNull(Store(app).calibration(Band.FULL))
        // With refuse set, opening the input stream fails. The AAudio error must reach the screen,
        // and the Calibrate button must become usable again.
        device("refuse = 1")
        compose.tap("Calibrate · Full range")
        shows("Could not open input stream: AAUDIO_ERROR_UNAVAILABLE")
        compose.onNodeWithText("Calibrate · Full range").assertIsEnabled()
    }

    @Test fun runIsDumpedAsLogAndFloatWav() {
        device("delay_ms = 5")
        launchApp()
        compose.tap("Calibrate · Full range")
        assertTrue(File(app.filesDir, "last_run.txt").readText().startsWith("band=FULL method=TIMESTAMP"))
        // WAV fields are little-endian, as the RIFF format requires.
        val wav = ByteBuffer.wrap(File(app.filesDir, "last_run.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val frames = TestSignal.forBand(Band.FULL).recordFrames
        // The 44-byte header is followed by one 4-byte float per recorded frame, in a single
        // channel.
        assertEquals(44 + frames * 4, wav.capacity())
        // The header fields are read at the standard offsets: format 3 (IEEE float) at 20, 1
        // channel at 22, the 48000 Hz rate at 24, 32 bits per sample at 34, and the data size in
        // bytes at 40.
        assertEquals(listOf<Number>(3.toShort(), 1.toShort(), 48000, 32.toShort(), frames * 4),
            listOf(wav.getShort(20), wav.getShort(22), wav.getInt(24), wav.getShort(34), wav.getInt(40)))
        // At least one sample above 0.01 shows the sweep was recorded, not silence.
        assertTrue((0 until frames).maxOf { abs(wav.getFloat(44 + it * 4)) } > 0.01f)
    }
}
