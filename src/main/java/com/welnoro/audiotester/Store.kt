/*
 * Persists per-band calibration, user settings and the list of speaker measurements in a private
 * SharedPreferences file. Full-band calibration uses bare keys and the sub band uses prefixed
 * keys, while measurements live in one JSON array string. Every write uses apply(), which returns
 * before the change reaches disk.
 */
package com.welnoro.audiotester

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    private val prefs = context.getSharedPreferences(
        "audiotester", Context.MODE_PRIVATE
    )

    /**
     * Example: FULL with cal_ms stays cal_ms, and SUB with cal_ms becomes sub_cal_ms.
     */
    private fun calKey(band: Band, k: String) =
        if (band == Band.FULL) k else "sub_$k"

    /**
     * Only the delay key decides whether a calibration exists; missing companion keys fall back to
     * 0, TIMESTAMP and time 0.
     */
    fun calibration(band: Band): Calibration? =
        if (!prefs.contains(calKey(band, "cal_ms"))) null
        else Calibration(
            prefs.getFloat(calKey(band, "cal_ms"), 0f).toDouble(),
            prefs.getFloat(calKey(band, "cal_spread"), 0f).toDouble(),
            TimingMethod.valueOf(
                prefs.getString(calKey(band, "cal_method"), TimingMethod.TIMESTAMP.name)!!
            ),
            prefs.getLong(calKey(band, "cal_time"), 0L),
        )

    fun setCalibration(band: Band, c: Calibration) {
        prefs.edit()
            .putFloat(calKey(band, "cal_ms"), c.delayMs.toFloat())
            .putFloat(calKey(band, "cal_spread"), c.spreadMs.toFloat())
            .putString(calKey(band, "cal_method"), c.method.name)
            .putLong(calKey(band, "cal_time"), c.time)
            .apply()
    }

    /**
     * valueOf throws if the stored name matches no Band constant.
     */
    var band: Band
        get() = Band.valueOf(prefs.getString("band", Band.FULL.name)!!)
        set(v) { prefs.edit().putString("band", v.name).apply() }

    var temperatureC: Double
        get() = prefs.getFloat("temp_c", 20f).toDouble()
        set(v) { prefs.edit().putFloat("temp_c", v.toFloat()).apply() }

    var advanced: Boolean
        get() = prefs.getBoolean("advanced", false)
        set(v) { prefs.edit().putBoolean("advanced", v).apply() }
    var outputGainDb: Double
        get() = prefs.getFloat("gain_db", -12f).toDouble()
        set(v) { prefs.edit().putFloat("gain_db", v.toFloat()).apply() }

    /**
     * Each read reparses the whole string and each write replaces it, so changing one entry means
     * reading, editing and writing back the full list.
     */
    var measurements: List<SpeakerMeasurement>
        get() = JSONArray(prefs.getString("measurements", "[]")).let { arr ->
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Entries saved without a band field load as FULL.
                SpeakerMeasurement(
                    o.getLong("id"), o.getString("name"), o.getDouble("raw"),
                    o.getDouble("spread"), o.getDouble("snr"),
                    TimingMethod.valueOf(o.getString("method")),
                    Band.valueOf(o.optString("band", Band.FULL.name)),
                )
            }
        }
        set(v) {
            val arr = JSONArray()
            v.forEach { arr.put(JSONObject()
                .put("id", it.id).put("name", it.name)
                .put("raw", it.rawDelayMs).put("spread", it.spreadMs)
                .put("snr", it.snrDb).put("method", it.method.name)
                .put("band", it.band.name))
            }
            prefs.edit().putString("measurements", arr.toString()).apply()
        }
}
