/*
 * Measures the delay from playing a test signal for one band to recording it back. The signal goes
 * through NativeEngine for the capture, Dsp finds each repetition's arrival, and a trimmed mean of
 * the per-arrival delays becomes the RunResult. Delays come from stream timestamps when the
 * capture has them, and from recorded frame positions otherwise. A run log goes to logcat and,
 * optionally, to a text file next to a float WAV of the recording.
 */
package com.welnoro.audiotester

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.pow

object Measurer {

    /** Arrivals with SNR below this are left out of the delay estimate, unless none reach it. */
    const val MIN_SNR_DB = 12.0

    /**
     * Build the signal for one band, play it while recording, and measure the delay of each
     * arrival, either from the frame-locked positions or from the stream timestamps.
     * When [dumpDir] is given, the recording and the run log are written there.
     */
    suspend fun run(gainDb: Double, band: Band, dumpDir: File?): RunResult {
        val signal = TestSignal.forBand(band)
        // Decibels become a linear amplitude factor, so -6 dB gives 10^(-0.3), about 0.501.
        val playback = signal.playback(10.0.pow(gainDb / 20.0).toFloat())

        val cap = NativeEngine.run(playback, signal.recordFrames, signal.sampleRate)
        val info = cap.info
        val analysis = Dsp.analyze(cap.recording, signal)
        val sr = signal.sampleRate.toDouble()
        val method = if (info.hasTimestamps) TimingMethod.TIMESTAMP else TimingMethod.FRAME_LOCKED

        val kept = analysis.arrivals.filter { it.snrDb >= MIN_SNR_DB }
        // If no arrival reaches MIN_SNR_DB, every arrival is scored instead of none.
        val scored = kept.ifEmpty { analysis.arrivals }

        val delays = scored.map { d ->
            when (method) {
                // Trigger-to-arrival in milliseconds.
                TimingMethod.FRAME_LOCKED -> (d.index - d.rep.toLong() * signal.periodFrames) / sr * 1000.0
                TimingMethod.TIMESTAMP -> {
                    val recAbs = info.recordStartInFrame + d.index
                    val playAbs = (info.signalStartOutFrame + d.rep.toLong() * signal.periodFrames).toDouble()
                    // When nanosAt gives null, the time is extrapolated from the single reference
                    // timestamp: 480 frames past inTsFrame at 48000 Hz adds 1e7 ns.
                    val tIn = cap.inTs.nanosAt(recAbs, sr) ?: (info.inTsNanos + (recAbs - info.inTsFrame) / sr * 1e9)
                    val tOut = cap.outTs.nanosAt(playAbs, sr) ?: (info.outTsNanos + (playAbs - info.outTsFrame) / sr * 1e9)
                    (tIn - tOut) / 1e6
                }
            }
        }

        // These are always frame-locked and cover all arrivals, including those left out by the
        // SNR filter.
        val rawDelays = analysis.arrivals.joinToString { d ->
            "%.3f".format(Locale.US, (d.index - d.rep * signal.periodFrames) / sr * 1000.0)
        }
        val snrs = analysis.arrivals.joinToString { d ->
            "%.1f%s".format(Locale.US, d.snrDb, if (d.onset) "o" else "")
        }
        val delaysTxt = delays.joinToString { "%.3f".format(Locale.US, it) }
        val meta = "band=$band method=$method xruns out/in=${info.outXRuns}/${info.inXRuns} " +
                "ts out/in=${cap.outTs.size}/${cap.inTs.size} resid out/in=%.3f/%.3f ms".format(
                    Locale.US, cap.outTs.residualMs, cap.inTs.residualMs
                )
        val log = "$meta\nframeLocked=$rawDelays\nsnr=$snrs\ndelays=$delaysTxt"
        Log.i("Measurer", log.replace("\n", " "))
        dumpDir?.let { dir -> dump(dir, cap.recording, signal.sampleRate, "$log\ninfo=$info") }

        // Trimmed mean over the reported delays (lowest 25% + highest 25% discarded).
        val sorted = delays.sorted()
        // For 10 delays, lo is 2 and hi is 8, so the middle 6 are averaged; with fewer than 4,
        // nothing is trimmed.
        val lo = sorted.size / 4
        val hi = sorted.size - lo
        val mean = sorted.subList(lo, hi).average()

        return RunResult(
            band = band,
            delayMs = mean,
            repDelaysMs = delays,
            method = method,
            minSnrDb = scored.minOf { it.snrDb },
            levelDb = scored.map { it.levelDb }.average(),
            peakDb = analysis.peakDb,
            info = info,
            rejected = analysis.arrivals.size - kept.size,
            totalReps = analysis.arrivals.size,
            onsetSweeps = scored.count { it.onset },
        )
    }

    private fun dump(dir: File, rec: FloatArray, sr: Int, log: String) {
        try {
            File(dir, "last_run.txt").writeText(log)
            // Each float sample takes 4 bytes, after a 44-byte header whose RIFF size field counts
            // everything past its first 8 bytes.
            val bytes = rec.size * 4
            val buf = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVE".toByteArray())
            // Format 3 is IEEE float, mono, with byte rate sr*4 and block align 4.
            buf.put("fmt ".toByteArray()).putInt(16).putShort(3).putShort(1)
                .putInt(sr).putInt(sr * 4).putShort(4).putShort(32)
            buf.put("data".toByteArray()).putInt(bytes)
            for (s in rec) buf.putFloat(s)
            RandomAccessFile(File(dir, "last_run.wav"), "rw").use { f ->
                f.setLength(0); f.write(buf.array())
            }
        } catch (e: Exception) {
            // Dump errors are only logged, so the measurement result is still returned.
            Log.w("Measurer", "dump failed", e)
        }
    }
}
