/*
 * Every 30 seconds, once the room exists and is connected, it starts one avatar refresh thread per
 * online user plus the local user, with callbacks that do nothing; each path in run reposts the
 * task.
 */
package app.voice

import io.livekit.android.room.Room

class OnlineUsersRefresher(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) : Runnable {

    override fun run() {
        // Cek dulu apakah room sudah diinisialisasi
        if (runCatching { activity.room }.isFailure) {
            // Room belum siap, coba lagi nanti
            activity.mainHandler.postDelayed(this, 30000)
            return
        }
        
        // Cek apakah room terkoneksi
        if (activity.room.state != Room.State.CONNECTED) {
            activity.mainHandler.postDelayed(this, 30000)
            return
        }
        
        // The copy lets the local username be added without changing onlineUsers, and the contains
        // check keeps this step from adding the local user a second time.
        val usersToRefresh = activity.onlineUsers.toMutableList()
        if (!usersToRefresh.contains(activity.username)) {
            usersToRefresh.add(activity.username)
        }
        
        for (username in usersToRefresh) {
            Thread(AvatarRefreshTask(username, activity.avatarManager, object : AvatarManagerCallback {
                override fun onAvatarLoaded(user: String, avatarUrl: String) {}
                override fun onError(error: String) {}
            })).start()
        }
        activity.mainHandler.postDelayed(this, 30000)
    }

}
