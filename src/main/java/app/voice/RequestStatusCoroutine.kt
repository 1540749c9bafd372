package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import org.json.JSONObject

/**
 * RequestStatusCoroutine — kirim request_status via data channel LiveKit.
 */
@Suppress("DEPRECATION")
suspend fun requestStatusCoroutine(activity: MainActivity) {
    try {
        val json = JSONObject().apply {
            put("type", "request_status")
            put("from", activity.username)
            put("timestamp", System.currentTimeMillis())
        }
        // A room not set yet throws here and the catch swallows it, so nothing is sent and no
        // error shows.
        activity.room.localParticipant.publishData(json.toString().toByteArray(Charsets.UTF_8))
    } catch (e: Exception) {
        // Silent fail
    }
}
