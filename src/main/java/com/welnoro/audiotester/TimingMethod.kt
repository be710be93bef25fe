/*
 * Names the timing method stored with calibrations and measurements.
 */
package com.welnoro.audiotester

enum class TimingMethod { TIMESTAMP, FRAME_LOCKED }
