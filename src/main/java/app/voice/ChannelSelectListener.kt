package app.voice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.obvovan.mobile.radio.cemara.MainActivity
import kotlinx.coroutines.launch

/**
 * Handles a pick in the channel list (kind 1): remembers the channel, asks for the password of a
 * locked one, and joins an open one at once.
 */
class ChannelSelectListener(
    private val activity: MainActivity,
    private val ids: ArrayList<String>,
    private val names: ArrayList<String>,
    private val passwords: LinkedHashMap<String, String>,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.selectedChannelId = ids[which]
        activity.selectedChannelName = names[which]
        if (passwords[ids[which]].isNullOrEmpty()) {
            activity.lifecycleScope.launch { activity.joinChannel("", false) }
        } else {
            activity.showPasswordForChannel()
        }
    }
}
