/*
 * Runs one small MainActivity UI action chosen by an integer mode, so a single Runnable class can
 * be posted for many different updates. Most modes call one activity method. The rest set the
 * status text, the PTT button or the speaker display directly, so it must run on the main thread.
 * Any mode not listed, including negatives and values above 28, shows a mic error toast.
 */
package app.voice

import android.graphics.Color
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.R
import io.livekit.android.room.Room

/**
 * MainActivityDispatcher — satu Runnable untuk banyak aksi UI kecil
 * di MainActivity; aksi dipilih lewat mode.
 */
@Suppress("DEPRECATION")
class MainActivityDispatcher(
    private val activity: MainActivity,
    private val mode: Int
) : Runnable {

    override fun run() {
        // when matches by value, so the out-of-order 24, 19 and 20 branches behave the same as
        // sorted ones. Modes 18 and 21 run the same method.
        when (mode) {
            0 -> activity.showOwnTalkingUi()
            1 -> activity.goToLogin()
            2 -> activity.requestStatusIfConnected()
            3 -> activity.updateHalfDuplexUi()
            4 -> activity.showResettingMic()
            5 -> activity.releaseMicLeaked()
            6 -> activity.showSpeakingTimer()
            7 -> activity.updateNotificationOnConnect()
            8 -> activity.updateStatusOnly()
            9 -> activity.showKickedDialog()
            10 -> activity.applyIdleUi()
            11 -> activity.loadAvatarImmediately()
            12 -> activity.resetUserInfoTextColor()
            13 -> activity.hideSpeakingTimer()
            14 -> activity.runResetUiTask()
            15 -> activity.restartFromKick()
            16 -> activity.checkForceRelease()
            17 -> {
                // Channel status is requested only while the room reports CONNECTED. In any other
                // state this mode does nothing.
                if (activity.room.state == Room.State.CONNECTED) {
                    activity.requestChannelStatus()
                }
            }
            18 -> activity.updateHalfDuplexStatus()
            21 -> activity.updateHalfDuplexStatus()
            22 -> activity.txtStatus.text = "\uD83D\uDD34"
            23 -> activity.txtStatus.text = "✅ Terhubung"
            // Shows the current speaker as busy. The name and label turn red, their avatar is
            // loaded, PTT is disabled at half opacity, and their details are fetched.
            // currentDisplayedAvatar is updated so it matches what imgAvatar shows.
            24 -> {
                activity.txtUserInfo.text = activity.currentSpeakerName
                activity.txtUserInfo.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark))
                activity.txtWhoIsTalking.text = "\uD83D\uDD34 BUSY"
                activity.txtWhoIsTalking.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark))
                activity.avatarManager.loadAvatar(activity.currentSpeakerName, activity.imgAvatar, R.drawable.default_avatar, false)
                activity.currentDisplayedAvatar = activity.currentSpeakerName
                activity.btnPtt.isEnabled = false
                activity.btnPtt.alpha = 0.5f
                activity.fetchUserDetailsForSpeaker(activity.currentSpeakerName)
            }
            19 -> activity.txtStatus.text = "✅ Connected (reset)"
            20 -> activity.txtStatus.text = "❌ Reset failed"
            25 -> activity.txtStatus.text = "⛔ Busy"
            26 -> {
                activity.btnPtt.isEnabled = true
                activity.txtStatus.text = "\uD83D\uDD34 ON AIR"
                activity.txtStatus.setTextColor(Color.GREEN)
            }
            27 -> activity.txtStatus.text = "\uD83D\uDD34 Turning off..."
            // Restores the connected text and re-enables PTT without changing the status color.
            28 -> {
                activity.txtStatus.text = "✅ Connected"
                activity.btnPtt.isEnabled = true
            }
            else -> Toast.makeText(activity, "Error disabling mic", Toast.LENGTH_SHORT).show()
        }
    }
}
