package com.welnoro.audiotester

/**
 * peakDb is Dsp.db of the largest absolute sample, so 0 dB means a sample of magnitude 1.0.
 */
data class Analysis(val arrivals: List<Arrival>, val peakDb: Double) {
    /** True when the recorded peak came within 0.5 dB of full scale. */
    val clipped: Boolean get() = peakDb > -0.5
}
