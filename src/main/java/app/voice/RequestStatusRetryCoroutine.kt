package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import org.json.JSONObject

suspend fun requestStatusRetryCoroutine(activity: MainActivity, attempt: Int) {
    try {
        val msg = JSONObject().apply {
            put("type", "request_status")
            put("from", activity.username)
            put("timestamp", System.currentTimeMillis())
        }
        activity.room.localParticipant.publishData(msg.toString().toByteArray())
    } catch (e: Exception) { }
    // Checks back after 2 seconds with the same attempt count, also when publishing threw (e.g.
    // the room is not ready yet).
    activity.mainHandler.postDelayed(RetryOrProgressRunnable(activity, attempt, 0), 2000L)
}
