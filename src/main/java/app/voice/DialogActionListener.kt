package app.voice

import android.content.DialogInterface
import android.widget.TextView
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity
import io.livekit.android.room.Room
import androidx.appcompat.app.AppCompatActivity

/**
 * Modes 0 to 5 need a MainActivity owner and any other mode needs a SettingsActivity. A mismatch
 * throws ClassCastException at the cast.
 */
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
            5 -> {
                val activity = owner as MainActivity
                // The room may not have been set up yet
                val connected = try {
                    // Reading an unset lateinit room throws, and that case is shown as
                    // disconnected instead of crashing.
                    activity.room.state == Room.State.CONNECTED
                } catch (e: UninitializedPropertyAccessException) {
                    false
                }
                if (connected) {
                    activity.txtStatus.text = "✅ Connected"
                } else {
                    activity.txtStatus.text = "Status: Terputus"
                }
            }
            else -> {
                // The default mode dismisses the update dialog, and does nothing if none is
                // stored.
                SettingsActivity.reservedKeyCodes
                (owner as SettingsActivity).resetDialog?.dismiss()
            }
        }
    }
}
