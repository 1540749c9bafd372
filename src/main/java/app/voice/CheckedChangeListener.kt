/*
 * Handles a check change according to actionType. 0 and 1 hand off to LoginActivity's static
 * password-visibility and account-dropdown helpers; any other value saves the status bar setting.
 * The owner cast must match the action type, or it throws ClassCastException.
 */
package app.voice

import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obvovan.mobile.radio.cemara.LoginActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity

class CheckedChangeListener(
    val owner: AppCompatActivity,
    val actionType: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (actionType) {
            0 -> {
                LoginActivity.togglePasswordVisibility(owner as LoginActivity, buttonView, isChecked)
            }
            1 -> {
                LoginActivity.toggleAccountDropdown(owner as LoginActivity, buttonView, isChecked)
            }
            else -> {
                // SettingsActivity: Toggle status bar
                val activity = owner as SettingsActivity
                // Saved asynchronously with apply(), then a short toast states the new on or off
                // state.
                activity.sharedPrefs.edit().putBoolean("status_bar_visible", isChecked).apply()
                Toast.makeText(activity, if (isChecked) "Status Bar Sistem: AKTIF" else "Status Bar Sistem: NONAKTIF", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
