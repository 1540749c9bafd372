/*
 * Applies one speaker or profile update to MainActivity's views, with the mode choosing which;
 * AvatarResultCallback posts it with runOnUiThread for mode 7. Both constructors set the same
 * fields and differ only in argument order.
 */
package app.voice

import android.content.Context
import android.view.View
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.R

class MainUiRunnable : Runnable {
    private val mode: Int

    private val activity: MainActivity

    private val text: String

    constructor(activity: MainActivity, status: String, mode: Int) {
        this.mode = mode
        this.activity = activity
        text = status
    }

    constructor(status: String, activity: MainActivity, mode: Int) {
        this.mode = mode
        this.activity = activity
        text = status
    }

    override fun run() {
        when (this.mode) {
            0 -> MainActivity.showNewSpeaker(activity, text)
            1 -> MainActivity.showLastSpeaker(activity, text)
            2 -> MainActivity.showCachedCity(activity, text)
            3 -> MainActivity.showSpeakerName(activity, text)
            4,
            5 -> {
                activity.txtFullName.text = text
                activity.txtCityInfo.text = ""
            }

            6 -> {
                // The name and the city are each skipped when empty or the literal text "null". A
                // missing name hides the name field, while a missing city leaves the shown and
                // stored city unchanged.
                if (activity.userFullName.isNotEmpty() && activity.userFullName != "null") {
                    activity.txtFullName.text = activity.userFullName
                    activity.txtFullName.visibility = View.VISIBLE
                } else {
                    activity.txtFullName.visibility = View.GONE
                }
                if (text.isNotEmpty() && text != "null") {
                    activity.userKota = text
                    activity.txtCityInfo.text = text
                    activity.getSharedPreferences("HTAppPrefs", Context.MODE_PRIVATE).edit().putString("user_kota", text).apply()
                }
            }

            7 -> {
                // Clears the user's stored avatars before loading into imgAvatar, passing
                // ic_avatar_default and true.
                activity.avatarManager.deleteAvatars(text)
                activity.avatarManager.loadAvatar(text, activity.imgAvatar, R.drawable.ic_avatar_default, true)
            }

            else -> {
                activity.txtSpeakingTimer.text = text
            }
        }
    }
}
