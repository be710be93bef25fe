/*
 * Latency result of one calibration run, with spread, timing method and timestamp.
 */
package com.welnoro.audiotester

data class Calibration(
    val delayMs: Double,
    val spreadMs: Double,
    val method: TimingMethod,
    val time: Long,
)
