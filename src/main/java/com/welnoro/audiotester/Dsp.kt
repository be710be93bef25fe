package com.welnoro.audiotester

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object Dsp {

    /**
     * Deconvolve the recording with a regularized inverse of the sweep,
     * weighted to the requested band, and locate one arrival per repetition
     * in the resulting envelope.
     */
    fun analyze(recording: FloatArray, signal: TestSignal): Analysis {
        val sweep = signal.sweep
        // Smallest power of two at or above recording plus sweep length, so the FFT works and the
        // deconvolution does not wrap around; 72000 samples gives 131072.
        val n = run {
            var v = 1
            while (v < recording.size + sweep.size) v = v shl 1
            v
        }
        val sweepRe = DoubleArray(n).also { a -> for (i in sweep.indices) a[i] = sweep[i].toDouble() }
        val sweepIm = DoubleArray(n)
        val recRe = DoubleArray(n).also { a -> for (i in recording.indices) a[i] = recording[i].toDouble() }
        val recIm = DoubleArray(n)
        fft(sweepRe, sweepIm, false)
        fft(recRe, recIm, false)

        val fs = signal.sampleRate.toDouble()
        // The weakest sweep bin power inside the band, so eps is 1% of that minimum.
        var pMin = Double.MAX_VALUE
        for (k in 1..n / 2) {
            val f = k * (fs / n)
            if (f in signal.bandLo..signal.bandHi)
                pMin = minOf(pMin, sweepRe[k] * sweepRe[k] + sweepIm[k] * sweepIm[k])
        }
        val eps = 0.01 * pMin
        for (k in 0 until n) {
            // Zeroing DC and the negative bins and doubling the bins below Nyquist turns the
            // inverse FFT into an analytic signal whose magnitude is the envelope.
            if (k == 0 || k > n / 2) {
                recRe[k] = 0.0; recIm[k] = 0.0; continue
            }
            val f = k * (fs / n)
            val w = bandWeight(f, signal.bandLo, signal.bandHi, fs / 2) *
                if (k < n / 2) 2.0 else 1.0
            val d = sweepRe[k] * sweepRe[k] + sweepIm[k] * sweepIm[k] + eps
            // Complex R·conj(S)/(|S|²+eps): eps keeps bins where the sweep is weak from blowing
            // up.
            val hr = (recRe[k] * sweepRe[k] + recIm[k] * sweepIm[k]) / d
            val hi = (recIm[k] * sweepRe[k] - recRe[k] * sweepIm[k]) / d
            recRe[k] = hr * w
            recIm[k] = hi * w
        }
        fft(recRe, recIm, true)

        val env = DoubleArray(n) { sqrt(recRe[it] * recRe[it] + recIm[it] * recIm[it]) }
        var peakFull = 0.0f
        for (v in recording) peakFull = max(peakFull, abs(v))

        val arrivals = (0 until signal.reps).map { rep ->
            val start = rep * signal.periodFrames
            val end = min(start + signal.periodFrames, recording.size)
            findArrival(rep, env, start, end, recording, signal)
        }
        return Analysis(arrivals, db(peakFull.toDouble()))
    }

    /** Cosine-tapered band weight: full inside [lo,hi], half-cosine roll-off
     *  decaying to zero at lo/2 below and min(1.5*hi, Nyquist) above. */
    private fun bandWeight(f: Double, lo: Double, hi: Double, nyq: Double): Double {
        // With lo=20 and hi=200, the weight is zero at 10 Hz and at 300 Hz, and rises or falls
        // along a half cosine in between.
        val lo2 = lo / 2
        val hi2 = min(hi * 1.5, nyq)
        return when {
            f <= lo2 || f >= hi2 -> 0.0
            f < lo -> 0.5 - 0.5 * cos(PI * (f - lo2) / (lo - lo2))
            f > hi -> 0.5 + 0.5 * cos(PI * (f - hi) / (hi2 - hi))
            else -> 1.0
        }
    }

    private fun findArrival(
        rep: Int,
        env: DoubleArray,
        start: Int,
        end: Int,
        rec: FloatArray,
        sig: TestSignal,
    ): Arrival {
        // Strongest envelope sample in this period.
        var mx = start
        // Strict > keeps the earliest sample when several share the maximum.
        for (i in start until end) if (env[i] > env[mx]) mx = i

        // Converts milliseconds to samples; 10 ms at 48000 Hz gives 480.
        val search = (sig.earlySearchMs * sig.sampleRate / 1000.0).toInt()
        // Onset: first local maximum reaching half the peak within
        // earlySearchMs before the peak; otherwise the peak itself.
        val thr = env[mx] * 0.5
        var idx = mx
        // Starting at start+1 keeps env[i-1] inside the period, and i < mx keeps env[i+1] at or
        // below the peak.
        for (i in max(start + 1, mx - search) until mx) {
            if (env[i] >= thr && env[i] >= env[i - 1] && env[i] >= env[i + 1]) { idx = i; break }
        }

        // Span around the onset where the envelope stays at or above half
        // the onset level.
        val floor = env[idx] * 0.5
        var rs = idx
        while (rs > start && env[rs - 1] >= floor) rs--
        var re = idx
        while (re < end - 1 && env[re + 1] >= floor) re++
        // A span wider than wideArrivalMs switches to leading-edge timing.
        val wideArrival = sig.wideArrivalMs > 0 &&
            re - rs + 1 > sig.wideArrivalMs * sig.sampleRate / 1000.0
        // An explicit onsetSearchMs overrides the wide-arrival switch above.
        val onsetMs = when {
            sig.onsetSearchMs > 0 -> sig.onsetSearchMs
            wideArrival -> sig.wideOnsetSearchMs
            else -> 0.0
        }
        val frac = if (onsetMs > 0) {
            // Leading edge: first half-peak crossing before the peak, refined
            // by linear interpolation.
            val lo = max(start + 1, mx - (onsetMs * sig.sampleRate / 1000.0).toInt())
            var cross = mx
            for (i in lo..mx) {
                if (env[i] >= thr) { cross = i; break }
            }
            idx = cross
            // Steps back toward the true threshold crossing, so frac lies in (-1, 0].
            if (idx > lo && env[idx] > env[idx - 1])
                -(env[idx] - thr) / (env[idx] - env[idx - 1])
            else 0.0
        } else run {
            // Parabolic interpolation around the onset peak.
            if (idx > start && idx < end - 1) {
                val y0 = env[idx - 1]
                val y1 = env[idx]
                val y2 = env[idx + 1]
                val den = y0 - 2 * y1 + y2
                // Clamping to ±0.5 keeps the vertex within half a sample of idx.
                if (den != 0.0) (0.5 * (y0 - y2) / den).coerceIn(-0.5, 0.5) else 0.0
            } else 0.0
        }

        // Noise: envelope RMS before the arrival, leaving a guard of
        // max(1 ms, early window) + 5 ms. If that stretch is shorter than
        // 5 ms, use the whole period except the arrival and the 50 ms after it.
        val ms = sig.sampleRate / 1000
        // ms uses integer division, so 44100 Hz gives 44 samples per ms.
        val quietEnd = idx - (max(ms, search) + 5 * ms)
        var noiseSq = 0.0
        var nNoise = 0
        if (quietEnd - start >= 5 * ms) {
            for (i in start until quietEnd) { noiseSq += env[i] * env[i]; nNoise++ }
        } else {
            for (i in start until end)
                if (i < quietEnd || i > idx + 50 * ms) { noiseSq += env[i] * env[i]; nNoise++ }
        }
        val noiseRms = if (nNoise > 0) sqrt(noiseSq / nNoise) else 0.0
        // Reports 99 dB when no noise samples were found or their RMS is zero.
        val snr = if (noiseRms > 0) 20 * log10(env[mx] / noiseRms) else 99.0

        // Level: RMS of the recording over one sweep length starting at the
        // arrival index.
        // The window is cut short at the end of the recording.
        val w1 = min(idx + sig.sweepFrames, rec.size)
        var acc = 0.0
        var cnt = 0
        for (i in idx until w1) { acc += (rec[i] * rec[i]).toDouble(); cnt++ }
        val levelDb = db(if (cnt > 0) sqrt(acc / cnt) else 0.0)

        return Arrival(rep, idx + frac, onsetMs > 0, snr, levelDb)
    }

    /**
     * Any value at or below 1e-10, zero and negatives included, maps to -200 dB.
     */
    fun db(v: Double): Double = if (v > 1e-10) 20 * log10(v) else -200.0

    /**
     * 331.3 m/s at 0 °C; 20 °C gives about 343.2 m/s.
     */
    fun speedOfSound(tempC: Double): Double = 331.3 * sqrt(1 + tempC / 273.15)

    /** In-place iterative radix-2 FFT. */
    fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        // n must be a power of two for the bit-reversal and butterfly stages.
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The forward transform uses the negative exponent; the inverse uses the positive one
            // and is scaled by 1/n at the end.
            val ang = 2 * PI / len * if (inverse) 1 else -1
            val wlr = cos(ang)
            val wli = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0
                var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k]
                    val ui = im[i + k]
                    val vr = re[i + k + half] * wr - im[i + k + half] * wi
                    val vi = re[i + k + half] * wi + im[i + k + half] * wr
                    re[i + k] = ur + vr
                    im[i + k] = ui + vi
                    re[i + k + half] = ur - vr
                    im[i + k + half] = ui - vi
                    val nwr = wr * wlr - wi * wli
                    wi = wr * wli + wi * wlr
                    wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
        if (inverse) for (k in 0 until n) { re[k] /= n; im[k] /= n }
    }
}
