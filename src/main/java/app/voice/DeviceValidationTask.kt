package app.voice

import io.livekit.android.room.Room

class DeviceValidationTask(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) : Runnable {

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
        
        activity.validateDevice()
        activity.mainHandler.postDelayed(this, 30000)
    }

}
