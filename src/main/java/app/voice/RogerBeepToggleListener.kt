/*
 * Saves the roger beep settings whenever a switch changes. The index picks a branch, but every
 * index calls savePreferences, and isChecked is not passed on.
 */
package app.voice

import android.widget.CompoundButton
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity

class RogerBeepToggleListener(
    private val activity: RogerBeepSettingsActivity,
    private val index: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (this.index) {
            0 -> activity.savePreferences()
            else -> activity.savePreferences()
        }
    }
}
