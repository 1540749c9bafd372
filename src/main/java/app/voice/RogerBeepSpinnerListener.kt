package app.voice

import android.view.View
import android.widget.AdapterView
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity

/**
 * Saves the roger-beep settings when a style spinner changes; index 0 is the PTT-down spinner, 1
 * the PTT-up one.
 */
class RogerBeepSpinnerListener(
    private val activity: RogerBeepSettingsActivity,
    private val index: Int
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.savePreferences()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
