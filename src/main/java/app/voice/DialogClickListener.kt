/*
 * Handles dialog confirm buttons in three modes: joining with a typed password, kicking a user
 * after confirmation, and starting an app update download. The general constructor stores its
 * first argument in arg and its second in owner. So in mode 0 arg is the EditText and owner the
 * MainActivity, and in mode 2 arg is the SettingsActivity and owner the version string.
 */
package app.voice

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import app.ui.UiTask
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity

class DialogClickListener : DialogInterface.OnClickListener {
    private val mode: Int

    private val owner: Any

    private val arg: Any

    constructor(callback: KeyEvent.Callback, value: Any, mode: Int) {
        this.mode = mode
        arg = callback
        owner = value
    }

    constructor(activity: MainActivity, password: String) {
        mode = 1
        owner = activity
        arg = password
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (this.mode) {
            0 -> MainActivity.joinWithTypedPassword(
                arg as EditText,
                owner as MainActivity,
                dialog,
                which
            )

            1 -> MainActivity.kickUserAfterConfirm(
                owner as MainActivity,
                arg as String,
                dialog,
                which
            )

            else -> {
                val activity = arg as SettingsActivity
                val version = owner as String
                val manager = activity.updateManager
                // The downloading flag blocks a second download. It is set before the worker
                // thread starts, so a repeated tap reports the running download instead. Nothing
                // is shown either way when activityRef is null.
                if (manager.downloading) {
                    manager.activityRef?.let { holder ->
                        val context = holder.activity as SettingsActivity
                        context.runOnUiThread(ErrorToastRunnable(context, "Download already in progress", 1))
                    }
                } else {
                    manager.downloading = true
                    manager.activityRef?.let { holder ->
                        val context = holder.activity as SettingsActivity
                        context.runOnUiThread(UpdateDialogRunnable(context, 1))
                    }
                    // UiTask mode 9 gets the version and the manager, and the download runs on
                    // a new thread instead of the UI thread.
                    Thread(UiTask(9, version, manager)).start()
                }
            }
        }
    }
}
