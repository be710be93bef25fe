/*
 * Holds the audio tester's screen state as Compose-observable values, seeded from Store and
 * written back to it on each change. Calibrate and measure both go through launchRun, which runs
 * Measurer.run off the main thread with the current gain, band and files directory, then passes
 * the result to a mode-specific callback. Calibrations are kept per band. Only one run may be in
 * progress at a time, and busy records which one.
 */
package com.welnoro.audiotester

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    enum class Mode { CALIBRATE, MEASURE }

    private val store = Store(app)

    var calibrations by mutableStateOf(
        Band.entries.associateWith { store.calibration(it) }
    )
        private set
    var measurements by mutableStateOf(store.measurements)
        private set
    var band by mutableStateOf(store.band)
        private set
    var temperatureC by mutableStateOf(store.temperatureC)
        private set
    var gainDb by mutableStateOf(store.outputGainDb)
        private set
    var advanced by mutableStateOf(store.advanced)
        private set
    var nextName by mutableStateOf(defaultName())

    var busy by mutableStateOf<Mode?>(null)
        private set
    var lastResult by mutableStateOf<RunResult?>(null)
        private set
    var lastMode by mutableStateOf<Mode?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val speedOfSound get() = Dsp.speedOfSound(temperatureC)
    val calibration get() = calibrations[band]

    fun setTemperature(t: Double) { temperatureC = t; store.temperatureC = t }
    fun changeAdvanced(on: Boolean) { advanced = on; store.advanced = on }
    fun changeBand(b: Band) { band = b; store.band = b }
    fun setGain(db: Double) { gainDb = db; store.outputGainDb = db }

    /**
     * Subtracts the calibration delay of the measurement's own band, not the current band; for
     * example, a raw 12.5 ms minus a 2.0 ms calibration gives 10.5 ms. The result is null while
     * that band is uncalibrated.
     */
    fun acousticMs(m: SpeakerMeasurement): Double? =
        calibrations[m.band]?.let { m.rawDelayMs - it.delayMs }

    fun calibrate() = launchRun(Mode.CALIBRATE) { r ->
        val cal = Calibration(r.delayMs, r.spreadMs, r.method, System.currentTimeMillis())
        store.setCalibration(r.band, cal)
        // A new map is assigned rather than changed in place, so Compose sees the state change.
        calibrations = calibrations + (r.band to cal)
    }

    fun measure() = launchRun(Mode.MEASURE) { r ->
        val m = SpeakerMeasurement(
            id = System.currentTimeMillis(),
            name = nextName.ifBlank { defaultName() },
            rawDelayMs = r.delayMs,
            spreadMs = r.spreadMs,
            snrDb = r.minSnrDb,
            method = r.method,
            band = r.band
        )
        measurements = measurements + m
        store.measurements = measurements
        // Must follow the store write, because defaultName counts the stored list; with 3 saved,
        // this yields "Speaker 4".
        nextName = defaultName()
    }

    fun delete(m: SpeakerMeasurement) {
        measurements = measurements - m
        store.measurements = measurements
    }

    fun clearAll() {
        measurements = emptyList()
        store.measurements = measurements
        nextName = defaultName()
    }

    private fun defaultName() = "Speaker ${store.measurements.size + 1}"

    private fun launchRun(mode: Mode, onResult: (RunResult) -> Unit) {
        // A call made while a run is active is dropped, not queued.
        if (busy != null) return
        busy = mode
        error = null
        // The band is read before launching, so changing the band mid-run does not alter this run.
        val runBand = band
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.Default) {
                    Measurer.run(gainDb, runBand, getApplication<Application>().filesDir)
                }
                // Set even when every repetition was rejected, so the failed run can still be
                // shown.
                lastResult = r
                lastMode = mode
                // Every repetition was rejected, so there is no result to keep.
                if (r.rejected >= r.totalReps) {
                    error = "No usable sweep detected (correlation too weak). " +
                        "Raise the level or move closer."
                } else {
                    onResult(r)
                }
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message.
                error = e.message ?: e.toString()
            } finally {
                // Cleared on success, rejection and failure alike, so the next run is never
                // blocked.
                busy = null
            }
        }
    }
}
