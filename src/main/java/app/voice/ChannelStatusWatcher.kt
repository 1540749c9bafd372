/*
 * Every 5 seconds on the activity's main handler it checks the channel; while reading room fails
 * or the room is not connected, it only reschedules itself, otherwise it looks for a stuck
 * speaker.
 */
package app.voice

import io.livekit.android.room.Room

class ChannelStatusWatcher(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) : Runnable {

    override fun run() {
        // Cek dulu apakah room sudah diinisialisasi
        if (runCatching { activity.room }.isFailure) {
            // Room belum siap, coba lagi nanti
            activity.mainHandler.postDelayed(this, 5000)
            return
        }
        
        // Cek apakah room terkoneksi
        if (activity.room.state != Room.State.CONNECTED) {
            activity.mainHandler.postDelayed(this, 5000)
            return
        }
        
        val now = System.currentTimeMillis()
        val lastChange = activity.lastStateChangeTime.get()
        // This fires only after someone has been marked talking for over 10000 ms with no state
        // change; a change at 0 ms and a check at 10001 ms qualifies.
        if (activity.isSomeoneTalking.get() && now - lastChange > 10000) {
            activity.requestChannelStatus()
            // The channel is force-released only when the speaker is set, is not the local user,
            // and is missing from onlineUsers.
            if (activity.currentSpeakerName.isNotEmpty() && 
                activity.currentSpeakerName != activity.username &&
                !activity.onlineUsers.contains(activity.currentSpeakerName)) {
                activity.forceReleaseChannel()
            }
        }
        activity.mainHandler.postDelayed(this, 5000)
    }

}
