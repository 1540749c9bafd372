/*
 * Reads roger-beep options from a private preferences file and builds a RogerBeepSettings from
 * them. Missing keys fall back to the same defaults the generator starts with.
 */
package app.voice

import android.content.SharedPreferences
import android.content.Context

class RogerBeepSettingsStore(activity: Context) {

    val preferences: SharedPreferences =
        activity.getSharedPreferences("RogerBeepPrefs", Context.MODE_PRIVATE)

    fun loadSettings(): RogerBeepSettings {
        return RogerBeepSettings(
            enabled = preferences.getBoolean("roger_beep_enabled", true),
            stylePTTDown = try {
                // A null string falls back to the default name. An unknown stored name makes
                // valueOf throw, and the catch then picks the default style.
                RogerBeepType.valueOf(preferences.getString("roger_beep_style_ptt_down", RogerBeepType.LONG_BEEP.name) ?: RogerBeepType.LONG_BEEP.name)
            } catch (_: Exception) {
                RogerBeepType.LONG_BEEP
            },
            stylePTTUp = try {
                RogerBeepType.valueOf(preferences.getString("roger_beep_style_ptt_up", RogerBeepType.SHORT_CHIRP.name) ?: RogerBeepType.SHORT_CHIRP.name)
            } catch (_: Exception) {
                RogerBeepType.SHORT_CHIRP
            },
            volume = (preferences.getInt("roger_beep_volume", 70)) / 100f,
            playOnPTTDown = preferences.getBoolean("play_on_ptt_down", true),
            playOnPTTUp = preferences.getBoolean("play_on_ptt_up", true),
            broadcastToOthers = preferences.getBoolean("broadcast_to_others", true)
        )
    }
}
