package com.welnoro.audiotester

import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Thin JNI wrapper around the native audio engine. Start is a single call;
 * [run] then polls the engine until the capture is finished.
 *
 * nativeStart receives ready-made float samples for playback.
 */
object NativeEngine {

    /** Input preset: unprocessed. Default for [run]. */
    const val PRESET_UNPROCESSED = 9    // UNPROCESSED
    /** Input preset: voice recognition. */
    const val PRESET_VOICE_RECOGNITION = 6  // VOICE_RECOGNITION

    // Flat LongArray of (framePosition, anchorNanos) pairs for one direction.
    class Timestamps(private val v: LongArray) {
        val size: Int get() = v.size / 2

        // Frame base & nanos base; the least-squares fit is done relative to
        // them for better numeric stability. Slope is nanos per frame.
        private val t0: Long = if (size > 0) v[1] else 0L
        private val f0: Long = if (size > 0) v[0] else 0L
        private var slope = 0.0
        private var offset = 0.0
        /** RMS residual in ms of the kept points after the final fit. */
        var residualMs: Double = 0.0
            private set

        init {
            // Fit on all points, then twice drop the points whose residual
            // exceeds 500 µs from the current fit and refit. If fewer than two
            // points would remain, all points are kept again.
            if (size >= 2) {
                var keep = BooleanArray(size) { true }
                for (iter in 0..1) {
                    fit(keep)
                    // Residuals are in nanoseconds, so 500_000.0 is the 500 µs cut-off.
                    val newKeep = BooleanArray(size) { i -> abs(resid(i)) < 500_000.0 }
                    val remaining = newKeep.count { it }
                    // Falls back to all points rather than fitting on fewer than two, which would
                    // leave the fit undefined.
                    keep = if (remaining < 2) BooleanArray(size) { true } else newKeep
                }
                // The final fit uses the mask from the second pass, so the line reflects only the
                // points that survived both prunings.
                fit(keep)

                val finalResid = (0 until size).filter { keep[it] }.map { resid(it) * resid(it) }
                // Converts the RMS from ns to ms; an RMS of 250,000 ns gives 0.25.
                residualMs = sqrt(finalResid.average()) / 1e6
            }
        }

        /**
         * Subtracting the first pair before converting to Double keeps the values small, so large
         * nanosecond timestamps lose less precision.
         */
        private fun x(i: Int) = (v[i * 2] - f0).toDouble()
        private fun y(i: Int) = (v[i * 2 + 1] - t0).toDouble()
        private fun resid(i: Int) = y(i) - (offset + slope * x(i))

        private fun fit(keep: BooleanArray) {
            // n is at least two here, because init only calls fit with size >= 2 and never keeps
            // fewer than two points.
            val n = (0 until size).count { keep[it] }
            val mX = (0 until size).filter { keep[it] }.sumOf { x(it) } / n
            val mY = (0 until size).filter { keep[it] }.sumOf { y(it) } / n
            val sxx = (0 until size).filter { keep[it] }.sumOf { (x(it) - mX) * (x(it) - mX) }
            val sxy = (0 until size).filter { keep[it] }.sumOf { (x(it) - mX) * (y(it) - mY) }
            // sxx is zero when every kept point has the same frame; slope 0 then sends nanosAt to
            // the nominal-rate fallback.
            slope = if (sxx > 0) sxy / sxx else 0.0
            offset = mY - slope * mX
        }

        /** Reconstructed anchor time (ns) for a fractional frame, or null if
         *  no reference points are available. Interpolates/extrapolates
         *  linearly through the fitted line. With only a single point, or a
         *  non-positive fitted slope, falls back to the nominal
         *  1e9 / sampleRate ns per frame. */
        fun nanosAt(frame: Double, sampleRate: Double): Double? {
            if (size == 0) return null
            if (size == 1 || slope <= 0) {
                // At 48000 Hz, frame f0 + 480 gives t0 + 10,000,000 ns (10 ms).
                return t0 + ((frame - f0) / sampleRate * 1e9)
            }
            return t0 + offset + slope * (frame - f0)
        }
    }

    /**
     * Run the timestamp benchmark and suspend until it finishes, polling
     * every 20 ms. The engine is stopped on completion, error or cancellation.
     */
    suspend fun run(
        playback: FloatArray,
        recordFrames: Int,
        sampleRate: Int,
        preset: Int = PRESET_UNPROCESSED,
    ): Capture {
        // sampleRate frames (one second) of pre-roll
        val ok = nativeStart(
            playback, recordFrames,
            sampleRate, preset,
        )
        if (!ok) throw IllegalStateException(nativeLastError().ifEmpty { "Could not open audio streams" })

        try {
            // One second of pre-roll, plus the recording length, plus 4 s slack. At 48000 Hz with
            // 96000 frames this is 3000 + 4000 = 7000 ms.
            val deadlineMs = System.currentTimeMillis() +
                (sampleRate + recordFrames) * 1000L / sampleRate + 4000L
            while (true) {
                // Codes other than -1 and 2 fall through, so polling continues.
                when (nativePoll()) {
                    -1 -> throw IllegalStateException(nativeLastError())
                     2 -> break
                }
                if (System.currentTimeMillis() > deadlineMs)
                    throw IllegalStateException("Timed out waiting for audio")
                delay(20)
            }
            // Results are read inside try, so this happens before the finally block calls
            // nativeStop.
            return Capture(nativeGetRecording(), RunInfo.from(nativeGetInfo()),
                Timestamps(nativeGetTimestamps(true)),
                Timestamps(nativeGetTimestamps(false)))
        } finally {
            // Not reached when nativeStart returns false, because that throw comes before try.
            nativeStop()
        }
    }

    data class RunInfo(
        val sampleRate: Int,
        val signalStartOutFrame: Long,
        val recordStartInFrame: Long,
        val outTsFrame: Long,
        val outTsNanos: Long,
        val inTsFrame: Long,
        val inTsNanos: Long,
        val inputPreset: Int,
        val outXRuns: Int,
        val inXRuns: Int,
        val outMMap: Boolean,
        val inMMap: Boolean,
        val outBurst: Int,
        val inBurst: Int,
        val aaudio: Boolean,
    ) {
        /** True when both directions have timestamps and both start frames are known. */
        val hasTimestamps: Boolean
            get() = outTsNanos > 0 && inTsNanos > 0
                    && signalStartOutFrame >= 0 && recordStartInFrame >= 0

        companion object {
            /**
             * Needs at least 15 values in exactly this order; a shorter array throws
             * ArrayIndexOutOfBoundsException.
             */
            fun from(v: LongArray) = RunInfo(
                v[0].toInt(), v[1], v[2], v[3], v[4], v[5], v[6],
                v[7].toInt(), v[8].toInt(), v[9].toInt(),
                v[10] != 0L, v[11] != 0L, v[12].toInt(), v[13].toInt(),
                v[14] != 0L,
            )
        }
    }

    class Capture(
        val recording: FloatArray,
        val info: RunInfo,
        val outTs: Timestamps,
        val inTs: Timestamps,
    )

    private external fun nativeStart(
        signal: FloatArray, recordFrames: Int,
        preRollFrames: Int, inputPreset: Int,
    ): Boolean
    // 2 = finished, -1 = error (see nativeLastError); anything else is still running.
    private external fun nativePoll(): Int
    private external fun nativeLastError(): String
    private external fun nativeGetRecording(): FloatArray
    private external fun nativeGetInfo(): LongArray
    private external fun nativeGetTimestamps(output: Boolean): LongArray
    private external fun nativeStop()

    init {
        System.loadLibrary("audiotester")
    }
}
