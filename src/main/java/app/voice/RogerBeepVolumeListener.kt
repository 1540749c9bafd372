/*
 * Shows the seek bar value as a volume percentage on every change, including changes set from
 * code, but saves preferences only when the user moves the bar.
 */
package app.voice

import android.widget.SeekBar
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity

class RogerBeepVolumeListener(private val activity: RogerBeepSettingsActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.textVolume.text = "Volume: $progress%"
        if (fromUser) {
            activity.savePreferences()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
