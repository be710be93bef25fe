/*
 * Holds one run's per-band timing outcome and derives the delay range, the population standard
 * deviation, a clipping flag and a band-specific steadiness limit.
 */
package com.welnoro.audiotester

import kotlin.math.sqrt

data class RunResult(
    val band: Band,
    val delayMs: Double,
    val repDelaysMs: List<Double>,
    val method: TimingMethod,
    val minSnrDb: Double,
    val levelDb: Double,
    val peakDb: Double,
    val info: NativeEngine.RunInfo,
    val rejected: Int,
    val totalReps: Int,
    val onsetSweeps: Int,
) {
    /**
     * max() and min() throw if repDelaysMs is empty.
     */
    val spreadMs: Double get() = repDelaysMs.max() - repDelaysMs.min()
    val stdMs: Double get() = run {
        val m = repDelaysMs.average()
        sqrt(repDelaysMs.sumOf { (it - m) * (it - m) } / repDelaysMs.size)
    }
    val clipped: Boolean get() = peakDb > -0.5
    val steadyLimitMs: Double get() = if (band == Band.SUB) 2.0 else 0.5
}
