/*
 * Checks the rules beneath the jobs, each on its own: Store's defaults and per-band keys, Dsp's
 * arrival finding on synthetic recordings, the timestamp line fit, and Measurer's scoring against
 * a simulated device. The Dsp and fit tests build their inputs in memory. The Measurer tests first
 * write device settings with device(). No test depends on another, because each starts from the
 * fresh Application and preferences that the runner gives it.
 */
package com.welnoro.audiotester

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the jobs: Store, Dsp, the timestamp fit and Measurer's scoring. */
@RunWith(AndroidJUnit4::class)
class RulesTest {

    @Test fun storeKeepsEachBandApartWithItsDefaults() {
        // A new Store on untouched preferences must report the defaults: full range, 20 °C,
        // advanced off, -12 dB gain, no measurements and no calibration in either band.
        val store = Store(app)
        assertEquals(listOf(Band.FULL, 20.0, false, -12.0, emptyList<SpeakerMeasurement>(), null, null),
            listOf(store.band, store.temperatureC, store.advanced, store.outputGainDb,
                store.measurements, store.calibration(Band.FULL), store.calibration(Band.SUB)))
        store.setCalibration(Band.SUB, Calibration(3.0, 0.25, TimingMethod.FRAME_LOCKED, 7))
        assertNull(store.calibration(Band.FULL))
        assertEquals(Calibration(3.0, 0.25, TimingMethod.FRAME_LOCKED, 7), store.calibration(Band.SUB))
        val prefs = app.getSharedPreferences("audiotester", Context.MODE_PRIVATE)
        // Saving the sub calibration writes only four keys with the sub_ prefix. Nothing is stored
        // for the full band, so the bands cannot read each other's values.
        assertEquals(setOf("sub_cal_ms", "sub_cal_spread", "sub_cal_method", "sub_cal_time"), prefs.all.keys)
        // Entries saved without a band are full range.
        prefs.edit().putString("measurements",
            """[{"id":1,"name":"A","raw":1.5,"spread":0.1,"snr":20,"method":"TIMESTAMP"}]""").apply()
        // The saved entry has no "band" field and still comes back as Band.FULL, so results stored
        // before bands existed stay readable.
        assertEquals(listOf(SpeakerMeasurement(1, "A", 1.5, 0.1, 20.0, TimingMethod.TIMESTAMP, Band.FULL)),
            store.measurements)
    }

    /** The band's playback arriving [delayMs] late in a recording, over a little noise. */
    private fun recording(signal: TestSignal, delayMs: Double): FloatArray {
        val play = signal.playback(0.1f)
        // The delay is rounded to whole frames. At the 48 kHz this test's numbers assume, 5 ms
        // gives 240 frames.
        val offset = Math.round(delayMs * signal.sampleRate / 1000).toInt()
        // The fixed seed makes the noise the same on every run, so a failure can be repeated
        // exactly.
        val noise = Random(1)
        // Frames before the offset hold only noise. Playback that would fall past recordFrames is
        // cut off.
        return FloatArray(signal.recordFrames) { i ->
            (if (i - offset in play.indices) play[i - offset] else 0f) + 1e-4f * noise.nextGaussian().toFloat()
        }
    }

    @Test fun analyzeFindsAKnownDelayInEachBand() {
        for (band in Band.entries) {
            val signal = TestSignal.forBand(band)
            val near = Dsp.analyze(recording(signal, 5.0), signal).arrivals
            val far = Dsp.analyze(recording(signal, 7.914), signal).arrivals
            assertEquals(signal.reps, far.size)
            // 1 m further at 20 °C: 2.914 ms, 140 frames.
            for ((a, b) in near.zip(far)) {
                // Only the difference between the two recordings is checked, so any fixed offset
                // inside analyze cancels out; 0.5 frames is the allowed error.
                assertEquals("$band rep ${a.rep}", 140.0, b.index - a.index, 0.5)
                assertTrue(b.snrDb > 25)
            }
            // For full range each arrival is measured from the start of its rep's period, so every
            // rep shows the 240-frame (5 ms) offset.
            if (band == Band.FULL) near.forEach { assertEquals(240.0, it.index - it.rep * signal.periodFrames, 0.5) }
        }
    }

    @Test fun timestampFitDropsOutliers() {
        // Twenty (frame, nanos) points 10 ms apart at 48 kHz; the eighth arrives 3 ms late.
        val points = (0 until 20L).flatMap { i ->
            listOf(i * 480, 5_000_000_000L + i * 10_000_000 + if (i == 7L) 3_000_000 else 0)
        }
        // The array is read as alternating (frame, nanos) pairs.
        val ts = NativeEngine.Timestamps(points.toLongArray())
        // Frame 12 000 at 48 kHz is 250 ms after frame 0. Once the late eighth point is dropped,
        // the other nineteen lie exactly on the line, so the residual is zero.
        assertEquals(5_000_000_000.0 + 250_000_000, ts.nanosAt(12_000.0, 48_000.0)!!, 1_000.0)
        assertEquals(0.0, ts.residualMs, 1e-6)
        // One point: the nominal rate from it. None: no time.
        assertEquals(1e7, NativeEngine.Timestamps(longArrayOf(480, 0)).nanosAt(960.0, 48_000.0)!!, 1.0)
        assertNull(NativeEngine.Timestamps(LongArray(0)).nanosAt(0.0, 48_000.0))
    }

    @Test fun measurerScoresStrongSweepsWithATrimmedMean() = runBlocking {
        // A level of -60 dB over -50 dB noise lets some sweeps but not all fall under MIN_SNR_DB.
        // The test then checks that rejection happens and that it is counted.
        device("delay_ms = 5", "level_db = -60", "noise_db = -50")
        val r = Measurer.run(-12.0, Band.FULL, null)
        assertTrue(r.rejected in 1 until r.totalReps)
        assertEquals(r.totalReps - r.rejected, r.repDelaysMs.size)
        assertTrue(r.minSnrDb >= Measurer.MIN_SNR_DB)
        // The lowest and the highest quarter are left out of the mean.
        val sorted = r.repDelaysMs.sorted()
        // Integer division: with 10 kept delays, quarter is 2, and the mean covers the middle 6.
        val quarter = sorted.size / 4
        assertEquals(sorted.subList(quarter, sorted.size - quarter).average(), r.delayMs, 1e-9)
    }

    @Test fun frameLockedTimingStandsInForMissingTimestamps() = runBlocking {
        device("delay_ms = 5")
        // The first run keeps hardware timestamps. The next two turn them off, so the same 5 ms
        // path can be compared across both methods.
        val stamped = Measurer.run(-12.0, Band.FULL, null)
        device("delay_ms = 5", "timestamps = 0")
        val near = Measurer.run(-12.0, Band.FULL, null)
        device("delay_ms = 7.914", "timestamps = 0")
        val far = Measurer.run(-12.0, Band.FULL, null)
        assertEquals(TimingMethod.TIMESTAMP, stamped.method)
        assertEquals(5.0, stamped.delayMs, 0.02)
        assertEquals(listOf(TimingMethod.FRAME_LOCKED, TimingMethod.FRAME_LOCKED), listOf(near.method, far.method))
        assertFalse(near.info.hasTimestamps)
        // Frame-locked time includes the streams' latency, which the path difference leaves out.
        assertTrue(near.delayMs > stamped.delayMs)
        // Both frame-locked runs carry the same stream latency, so their difference is the 2.914
        // ms of 1 m extra path.
        assertEquals(2.914, far.delayMs - near.delayMs, 0.02)
    }
}
