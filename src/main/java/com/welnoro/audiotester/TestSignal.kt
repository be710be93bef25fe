/*
 * Builds a faded exponential sine sweep, repeats it once per period for playback, and sizes the
 * recording to hold the repeats. forBand returns either the full-range defaults or a longer,
 * lower-frequency sub-band setup.
 */
package com.welnoro.audiotester

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

class TestSignal(
    val sampleRate: Int = 48000,
    val sweepSeconds: Double = 0.75,
    val periodSeconds: Double = 1.25,
    val reps: Int = 8,
    val f1: Double = 40.0,
    val f2: Double = 20000.0,
    val bandLo: Double = 60.0,
    val bandHi: Double = 16000.0,
    val earlySearchMs: Double = 5.0,
    val onsetSearchMs: Double = 0.0,
    val wideArrivalMs: Double = 1.0,
    val wideOnsetSearchMs: Double = 10.0,
) {
    val sweepFrames = (sampleRate * sweepSeconds).toInt()
    val periodFrames = (sampleRate * periodSeconds).toInt()
    // Exponential sine sweep from f1 to f2 with 5 ms raised-cosine fades at both ends
    val sweep: FloatArray = FloatArray(sweepFrames) { n ->
        val t = n.toDouble() / sampleRate
        // Phase is the integral of an exponentially rising frequency, so the instantaneous
        // frequency is f1 at t = 0 and reaches f2 at t = sweepSeconds.
        val w = 2 * PI * f1 * sweepSeconds / ln(f2 / f1) * (exp(t / sweepSeconds * ln(f2 / f1)) - 1)
        val fade = (sampleRate * 5e-3).toInt()
        val env = when {
            n >= sweepFrames - fade -> 0.5 - 0.5 * cos(PI * (sweepFrames - 1 - n) / fade)
            n < fade -> 0.5 - 0.5 * cos(PI * n / fade)
            else -> 1.0
        }
        (sin(w) * env).toFloat()
    }

    fun playback(gain: Float): FloatArray {
        // With the defaults, 7 * 60000 + 36000 = 456000 frames, so the buffer ends right after the
        // last sweep.
        val out = FloatArray((reps - 1) * periodFrames + sweepFrames)
        for (i in 0 until reps) {
            val base = i * periodFrames
            for (j in sweep.indices) out[base + j] = sweep[j] * gain
        }
        return out
    }

    /**
     * With the defaults, 8 * 60000 + 36000 = 516000 frames, which is one period longer than
     * playback.
     */
    val recordFrames get() = reps * periodFrames + sweepFrames

    companion object {
        fun forBand(band: Band): TestSignal = when (band) {
            Band.FULL -> TestSignal()
            Band.SUB -> TestSignal(
                sweepSeconds = 1.0, periodSeconds = 1.6, reps = 7,
                f1 = 20.0, f2 = 400.0, bandLo = 25.0, bandHi = 200.0,
                earlySearchMs = 0.0, onsetSearchMs = 30.0,
                wideArrivalMs = 0.0,
            )
        }
    }
}
