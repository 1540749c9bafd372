/*
 * Sends a dialog button press to an action on the owning activity, chosen by the mode fixed at
 * construction. Modes 0 to 5 cast the owner to MainActivity. Any other mode, such as the 6 that
 * the update dialog's later button uses, casts it to SettingsActivity and dismisses its
 * resetDialog. A mode paired with the wrong activity throws a ClassCastException on click.
 */
package app.voice

import android.content.DialogInterface
import android.widget.TextView
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity
import androidx.appcompat.app.AppCompatActivity

class DialogActionListener : DialogInterface.OnClickListener {
    private val owner: AppCompatActivity
    private val mode: Int

    constructor(activity: AppCompatActivity, code: Int) {
        owner = activity
        mode = code
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> MainActivity.onPasswordDialogClose(owner as MainActivity, dialog, which)
            1 -> MainActivity.markConnectedStatus(owner as MainActivity, dialog, which)
            2 -> MainActivity.disconnectAndSelectChannel(owner as MainActivity, dialog, which)
            3 -> MainActivity.updateStatusAfterChannelDialog(owner as MainActivity, dialog, which)
            4 -> MainActivity.stopServiceAndRestart(owner as MainActivity, dialog, which)
            // isConnected also covers a room that has not been set up yet
            5 -> (owner as MainActivity).updateStatusOnly()
            else -> {
                (owner as SettingsActivity).resetDialog?.dismiss()
            }
        }
    }
}
