package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * RoomPoller — baca status koneksi LiveKit tiap 15 detik lalu jadwalkan ulang dirinya.
 */
@Suppress("DEPRECATION")
class RoomPoller(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.room.state
        // Reposts itself every 15000 ms, so polling continues until removed from mainHandler.
        activity.mainHandler.postDelayed(this, 15000)
    }
}
