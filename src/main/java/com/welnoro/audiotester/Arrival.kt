package com.welnoro.audiotester

/**
 * index counts frames from the start of the whole recording, not from the start of its repetition.
 */
data class Arrival(
    val rep: Int,
    /** Fractional sample index of this pulse's arrival. */
    val index: Double,
    /** True when the index is a leading-edge threshold crossing rather than an interpolated onset peak. */
    val onset: Boolean,
    val snrDb: Double,
    val levelDb: Double,
)
