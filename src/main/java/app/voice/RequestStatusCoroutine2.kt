package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import org.json.JSONObject

suspend fun requestStatusCoroutine2(activity: MainActivity, attempt: Int) {
    try {
        val msg = JSONObject().apply {
            put("type", "request_status")
            put("from", activity.username)
            put("timestamp", System.currentTimeMillis())
        }
        activity.room.localParticipant.publishData(msg.toString().toByteArray())
        // Checks back after 2 seconds with the same attempt count. If publishing throws, the error
        // is swallowed and no check-back is scheduled.
        activity.mainHandler.postDelayed(RetryOrProgressRunnable(activity, attempt, 0), 2000L)
    } catch (e: Exception) { }
}
