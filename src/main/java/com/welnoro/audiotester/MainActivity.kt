/*
 * Hosts the app's single Compose screen. The activity keeps the display awake and sets App as its
 * content, and App reads what it shows from a MainViewModel and passes user actions back to it.
 * Calibrate and Measure taps go through withMic, which starts the model action at once when
 * RECORD_AUDIO is granted; otherwise it stores the wanted mode, asks for the permission and
 * finishes the action in the launcher callback. The page shows settings, calibration and
 * measurement cards, then the last run as a detailed card or a one-line verdict depending on the
 * advanced switch, then the table of stored measurements.
 */
package com.welnoro.audiotester

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn under the system bars, which is why App's root column applies
        // safeDrawingPadding.
        enableEdgeToEdge()
        // Keep the screen from sleeping while the app is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { App() }
    }
}

// ─── Root screen ──────────────────────────────────────────────────────────────

private val Good = Color(0xFF4CAF50)
/**
 * Warn marks usable but marginal readings; Bad marks failures such as clipping, too low a level or
 * a denied microphone.
 */
private val Warn = Color(0xFFFFC107)
private val Bad = Color(0xFFF44336)

/**
 * Formats with a fixed number of decimals and Locale.US, so the decimal point is always '.'; for
 * example 3.14159.f() gives "3.14" and 21.0.f(1) gives "21.0".
 */
private fun Double.f(digits: Int = 2): String = "%.${digits}f".format(Locale.US, this)

@Composable
fun App(model: MainViewModel = viewModel()) {
    val context = LocalContext.current
    // Holds the mode requested while the permission dialog is open, so the launcher callback knows
    // which action to start after a grant.
    var pendingMode by remember { mutableStateOf<MainViewModel.Mode?>(null) }
    // Set from the most recent permission result and cleared again by a later grant.
    var micDenied by remember { mutableStateOf(false) }

    // On a grant, runs the pending action. It always clears pendingMode afterwards, and a null
    // mode does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micDenied = !granted
        if (granted) when (pendingMode) {
            MainViewModel.Mode.CALIBRATE -> model.calibrate()
            MainViewModel.Mode.MEASURE -> model.measure()
            null -> {}
        }
        pendingMode = null
    }

    // Checks the permission on every tap instead of caching it, so a grant made outside the app is
    // picked up without another dialog.
    fun withMic(mode: MainViewModel.Mode) {
        val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (ok) when (mode) {
            MainViewModel.Mode.CALIBRATE -> model.calibrate()
            MainViewModel.Mode.MEASURE -> model.measure()
        } else {
            pendingMode = mode
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // safeDrawingPadding comes before verticalScroll, so the whole scrolling content stays clear
    // of the system bars. The column scrolls because the cards together can be taller than the
    // screen.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Audio Tester", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Speaker distance for DSP alignment",
                    color = Color.Gray, fontSize = 13.sp
                )
            }
            Text("Advanced", fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // Toggles the advanced flag, which switches most cards between short instructions and
            // detailed figures.
            Switch(model.advanced, { model.changeAdvanced(it) })
        }
        // Stays visible until a later permission request is granted.
        if (micDenied) Text("Microphone permission is needed to measure.", color = Bad)

        SettingsCard(model)
        CalibrationCard(model, onCalibrate = { withMic(MainViewModel.Mode.CALIBRATE) })
        MeasureCard(model, onMeasure = { withMic(MainViewModel.Mode.MEASURE) })

        model.error?.let { Text(it, color = Bad) }
        model.lastResult?.let {
            // The advanced view shows the full last-run card, labelled by lastMode; otherwise only
            // a single verdict line appears.
            if (model.advanced) LastRunCard(it, model.lastMode) else SimpleVerdict(it)
        }
        ResultsCard(model)
        Spacer(Modifier.height(24.dp))
    }
}

// ─── Settings / inputs ───────────────────────────────────────────────────────

@Composable
private fun SettingsCard(model: MainViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keeps the raw text separately from the model, so partial input such as "-" or "21."
            // is not replaced while typing. It is initialised once from temperatureC and lives
            // outside the advanced branch, so it survives toggling advanced while this card stays
            // composed.
            var temp by remember { mutableStateOf(model.temperatureC.f(1)) }

            if (model.advanced) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Accepts a comma as the decimal separator. Values that fail to parse or fall
                    // outside -40..60 °C stay in the field but are not passed on; for example
                    // "25,5" sets 25.5, while "70" is shown but ignored.
                    OutlinedTextField(
                        value = temp,
                        onValueChange = {
                            temp = it
                            it.replace(',', '.').toDoubleOrNull()
                                ?.takeIf { t -> t in -40.0..60.0 }
                                ?.let(model::setTemperature)
                        },
                        label = { Text("Temperature (°C)") },
                        modifier = Modifier.width(180.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                    Spacer(Modifier.width(12.dp))
                    Text("c = ${model.speedOfSound.f(1)} m/s")
                }
            }

            Text(if (model.advanced) "Output level: ${model.gainDb.f(0)} dBFS" else "Test volume")
            // Rounds to whole decibels, so the gain moves in 1 dB steps between -40 and 0 dBFS; a
            // drag to -12.6 stores -13.0.
            Slider(
                value = model.gainDb.toFloat(),
                onValueChange = { model.setGain(Math.round(it).toDouble()) },
                valueRange = -40f..0f
            )
            Text(
                if (model.advanced)
                    "Start low and raise it until the level meter is green. Keep the same level for calibration and measurements."
                else "Start low; the app tells you if it's too quiet or too loud.",
                color = Color.Gray, fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun CalibrationCard(model: MainViewModel, onCalibrate: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("1 · Calibrate", fontWeight = FontWeight.Bold)
            Text(
                if (model.advanced)
                    "Hold the phone mic right at the speaker (≈1 cm from the cone/tweeter). Measures the phone + DSP + amp chain latency."
                else "Hold the phone's mic right against the speaker and tap Calibrate.",
                color = Color.Gray, fontSize = 12.sp
            )
            // The same band toggle appears in MeasureCard, and both call changeBand, so the two
            // cards always show the same selected band.
            BandToggle(model)

            // Null means the selected band has no calibration yet, which is shown as a warning.
            val cal = model.calibration
            if (cal == null) {
                Text("Not calibrated for ${model.band.label.lowercase()}", color = Warn)
            } else {
                if (!model.advanced) {
                    Text("Calibrated ✓", color = Good)
                } else {
                    // Short date and time in the device's default locale. cal.time is read as
                    // epoch milliseconds through Date.
                    val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    Text(
                        "Round trip ${cal.delayMs.f(2)} ms  (spread ${cal.spreadMs.f(2)} ms, " +
                                "${methodLabel(cal.method)})\n${df.format(Date(cal.time))}",
                        fontSize = 13.sp, fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Enabled only while no run is active. The spinner appears only when the active run is
            // a calibration.
            RunButton(
                "Calibrate · ${model.band.label}",
                running = model.busy == MainViewModel.Mode.CALIBRATE,
                enabled = model.busy == null, onClick = onCalibrate
            )
        }
    }
}

@Composable
private fun MeasureCard(model: MainViewModel, onMeasure: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("2 · Measure at listening position", fontWeight = FontWeight.Bold)
            Text(
                "Hold the phone where you listen, mic pointing at the speaker, only that speaker playing.",
                color = Color.Gray, fontSize = 12.sp
            )
            BandToggle(model)
            OutlinedTextField(
                value = model.nextName,
                onValueChange = { model.nextName = it },
                label = { Text("Name (e.g. Left Top)") },
                modifier = Modifier.fillMaxWidth(), singleLine = true
            )
            // Measuring needs a calibration for the selected band. The button below stays disabled
            // until one exists.
            if (model.calibration == null) {
                Text(
                    "Calibrate ${model.band.label.lowercase()} first.",
                    color = Warn, fontSize = 12.sp
                )
            }
            RunButton(
                "Measure · ${model.band.label}",
                running = model.busy == MainViewModel.Mode.MEASURE,
                enabled = model.busy == null && model.calibration != null,
                onClick = onMeasure
            )
        }
    }
}

@Composable
private fun BandToggle(model: MainViewModel) {
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One equal-width button per band. The selected band uses a filled Button and the
            // others an outlined one. All are disabled during a run, so the band cannot change
            // mid-measurement.
            Band.entries.forEach { band ->
                if (model.band == band) {
                    Button(
                        onClick = { model.changeBand(band) },
                        enabled = model.busy == null, modifier = Modifier.weight(1f)
                    ) { Text(band.label) }
                } else {
                    OutlinedButton(
                        onClick = { model.changeBand(band) },
                        enabled = model.busy == null, modifier = Modifier.weight(1f)
                    ) { Text(band.label) }
                }
            }
        }
        // The sub band is described as a 20–400 Hz sweep with its own calibration, separate from
        // full range.
        Text(
            if (model.band == Band.SUB)
                "Sub: 20–400 Hz sweep. Calibrate with the mic at the sub cone; it has its own calibration."
            else "Full range: tops / mains / monitors.",
            color = Color.Gray, fontSize = 12.sp
        )
    }
}

@Composable
private fun RunButton(label: String, running: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The fixed 52 dp height keeps the button the same size when the label is replaced by the
    // spinner and text.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        if (running) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp)); Text("Playing sweeps…")
        } else Text(label, fontSize = 16.sp)
    }
}

/**
 * Any method other than TIMESTAMP is labelled frame-locked.
 */
private fun methodLabel(m: TimingMethod) =
    if (m == TimingMethod.TIMESTAMP) "HW timestamps" else "frame-locked"

// ─── Last run ────────────────────────────────────────────────────────────────

@Composable
private fun LastRunCard(r: RunResult, mode: MainViewModel.Mode?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Last run (${if (mode == MainViewModel.Mode.CALIBRATE) "calibration" else "measurement"}, " +
                        "${r.band.label.lowercase()})", fontWeight = FontWeight.Bold
            )
            // The first matching case wins. Clipping or a level below -50 dBFS is Bad, below -38
            // or above -6 dBFS is Warn, and anything else is Good; for example -45 gives Warn, -20
            // gives Good and an unclipped -3 gives Warn.
            val levelColor = when {
                r.clipped -> Bad; r.levelDb < -50.0 -> Bad
                r.levelDb < -38.0 || r.levelDb > -6.0 -> Warn; else -> Good
            }
            // Maps -70..0 dBFS linearly onto the bar, so -35 dBFS fills half of it.
            Meter(
                "Level", frac = ((r.levelDb + 70.0) / 70.0).toFloat(), color = levelColor,
                value = "${r.levelDb.f(1)} dBFS" + if (r.clipped) "  CLIPPING" else ""
            )
            // 25 dB or more is Good, at least Measurer.MIN_SNR_DB is Warn, and anything lower is
            // Bad. The bar spans 0–50 dB, so 25 dB fills half.
            val snrColor = when {
                r.minSnrDb >= 25.0 -> Good; r.minSnrDb >= Measurer.MIN_SNR_DB -> Warn; else -> Bad
            }
            Meter(
                "Quality", frac = (r.minSnrDb / 50.0).toFloat(), color = snrColor,
                value = "${r.minSnrDb.f(1)} dB"
            )

            // Mean delay with its standard deviation and spread, then each sweep's delay. The
            // rejected count appears only when some sweeps were dropped.
            Text(
                "Average ${r.delayMs.f()} ms  ±${r.stdMs.f()} (spread ${r.spreadMs.f()})\n" +
                        "Sweeps: ${r.repDelaysMs.joinToString("  ") { it.f() }}" +
                        if (r.rejected > 0) "\n${r.rejected} sweep(s) rejected (weak)" else "",
                fontSize = 13.sp, fontFamily = FontFamily.Monospace
            )

            val i = r.info
            // Any input preset other than PRESET_UNPROCESSED is labelled VoiceRecognition.
            Text(
                "${methodLabel(r.method)} · ${i.sampleRate} Hz · ${if (i.aaudio) "AAudio" else "OpenSL"} · " +
                        "MMAP out/in ${i.outMMap.yn()}/${i.inMMap.yn()} · burst ${i.outBurst}/${i.inBurst} · " +
                        "preset ${if (i.inputPreset == NativeEngine.PRESET_UNPROCESSED) "Unprocessed" else "VoiceRecognition"} · " +
                        "xruns ${i.outXRuns}/${i.inXRuns}",
                color = Color.Gray, fontSize = 11.sp
            )
            // Shown only for the full band, and only when at least one sweep was timed by its
            // leading edge.
            if (r.band == Band.FULL && r.onsetSweeps > 0)
                Text(
                    "Smeared arrival (woofer-dominated or dull) in ${r.onsetSweeps}/" +
                            "${r.repDelaysMs.size} sweeps — timed by its start instead of its peak.",
                    color = Color.Gray, fontSize = 12.sp
                )
            // Warns when the sweeps differ by more than the run's own steadiness limit.
            if (r.spreadMs > r.steadyLimitMs)
                Text(
                    "Sweeps disagree by > ${r.steadyLimitMs.f(1)} ms — reduce noise, hold " +
                            "the phone still and repeat.", color = Warn, fontSize = 12.sp
                )
        }
    }
}

@Composable
private fun SimpleVerdict(r: RunResult) {
    // Rules are tested in order, so clipping outranks every other problem and a hard failure
    // outranks an unsteady reading. For example, level -40 dBFS with 30 dB quality and an
    // acceptable spread falls through to the "a bit more volume" warning.
    val (text, color) = when {
        r.clipped -> "Too loud — lower the test volume and repeat." to Bad
        r.levelDb < -50.0 || r.minSnrDb < Measurer.MIN_SNR_DB ->
            "Too quiet or noisy — raise the volume and repeat." to Bad
        r.spreadMs > r.steadyLimitMs ->
            "Unsteady reading — keep quiet, hold the phone still and repeat." to Warn
        r.levelDb < -38.0 || r.minSnrDb < 25.0 ->
            "OK, but a bit more volume would be more reliable." to Warn
        else -> "Good signal ✓" to Good
    }
    Text(text, color = color)
}

private fun Boolean.yn() = if (this) "y" else "n"

/**
 * The bar width is clamped to 2–100%, so very low values stay visible and out-of-range values
 * cannot overflow. For example, -80 dBFS gives a fraction of about -0.14, which draws at 2%.
 */
@Composable
private fun Meter(label: String, frac: Float, color: Color, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(64.dp), fontSize = 13.sp)
        Box(
            Modifier.weight(1f).height(12.dp).background(Color(0xFF333333), RoundedCornerShape(6.dp))
        ) {
            Box(
                Modifier.fillMaxWidth(frac.coerceIn(0.02f, 1f)).height(12.dp)
                    .background(color, RoundedCornerShape(6.dp))
            )
        }
        Text(value, Modifier.width(130.dp).padding(start = 8.dp), fontSize = 13.sp)
    }
}

// ─── Results table ───────────────────────────────────────────────────────────

@Composable
private fun ResultsCard(model: MainViewModel) {
    val list = model.measurements
    // Nothing is drawn until at least one measurement exists.
    if (list.isEmpty()) return
    val c = model.speedOfSound
    // acousticMs may return null for a row, which is shown as a dash with no distance or DSP
    // delay.
    val ms = list.associateWith(model::acousticMs)
    // The largest raw delay across every row, whatever its band, is the reference that all DSP
    // delays are measured against.
    val maxDelay = list.maxOf { it.rawDelayMs }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Results", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Clear removes every stored row at once through model.clearAll.
                TextButton(onClick = model::clearAll) { Text("Clear") }
            }
            if (model.advanced)
                Text(
                    "DSP delay = how much to delay that output so it arrives together " +
                            "with the latest-arriving speaker (includes crossover delays). " +
                            "Measure all speakers through the same playback route.",
                    color = Color.Gray, fontSize = 12.sp
                )

            list.forEach { res ->
                val answer = ms[res]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!model.advanced) {
                        Text(
                            "${res.name}${if (res.band == Band.SUB) "  (sub)" else ""}",
                            Modifier.weight(1f), fontWeight = FontWeight.SemiBold
                        )
                        // Converts milliseconds to metres using the current speed of sound; 10 ms
                        // at 343 m/s gives 3.43 m.
                        Text(
                            if (answer != null) "${(answer / 1000.0 * c).f()} m" else "—",
                            fontSize = 22.sp, fontWeight = FontWeight.Bold
                        )
                        TextButton(onClick = { model.delete(res) }) { Text("Delete") }
                    } else {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${res.name}${if (res.band == Band.SUB) "  (sub)" else ""}",
                                fontWeight = FontWeight.SemiBold
                            )
                            if (answer != null) {
                                val distanceM = answer / 1000.0 * c
                                // The latest-arriving row gets 0, and earlier rows get the
                                // difference; raw delays of 12.0 and 9.5 ms give 0 and 2.5 ms.
                                val dsp = maxDelay - res.rawDelayMs
                                Text(
                                    "${answer.f()} ms   ${distanceM.f()} m\n" +
                                            "DSP delay ${dsp.f()} ms",
                                    fontSize = 14.sp, fontFamily = FontFamily.Monospace
                                )
                            }
                            Text(
                                "raw ${res.rawDelayMs.f()} ms · " +
                                        "spread ${res.spreadMs.f()} · q ${res.snrDb.f(0)} dB",
                                color = Color.Gray, fontSize = 11.sp
                            )
                            // Also shows when the row's band has no calibration stored, because a
                            // null method never equals the row's method.
                            if (res.method != model.calibrations[res.band]?.method)
                                Text(
                                    "Timing method differs from calibration — re-measure.",
                                    color = Warn, fontSize = 11.sp
                                )
                            // Allows up to 0.2 ms below zero before warning, so that small
                            // negative values do not trigger it.
                            if (answer != null && answer < -0.2)
                                Text(
                                    "Negative: calibration was probably not taken right at the speaker.",
                                    color = Warn, fontSize = 11.sp
                                )
                        }
                        TextButton(onClick = { model.delete(res) }) { Text("Delete") }
                    }
                }
            }
        }
    }
}
