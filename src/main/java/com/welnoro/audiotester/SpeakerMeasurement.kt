/*
 * Record of one saved speaker measurement, persisted as JSON by Store.
 */
package com.welnoro.audiotester

data class SpeakerMeasurement(
    val id: Long,
    val name: String,
    val rawDelayMs: Double,
    val spreadMs: Double,
    val snrDb: Double,
    val method: TimingMethod,
    val band: Band = Band.FULL,
)
