/*
 * Posts the speaker's current speaking state for the selected channel to the server as JSON with a
 * client timestamp. The response is not read.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MainActivity.sendSpeakingUpdate(speaker: String, isSpeaking: Boolean) {
    try {
        val json = JSONObject().apply {
            put("channel", selectedChannelId)
            put("speaker", speaker)
            put("isSpeaking", isSpeaking)
            put("timestamp", System.currentTimeMillis())
        }

        val request = Request.Builder()
            .url("https://radio-server.example/api/speaking-update")
            .method("POST", json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute() blocks the calling coroutine's thread. The response is closed unread, and any
        // failure is swallowed, so callers get no error.
        client.newCall(request).execute().close()

    } catch (e: Exception) {
    }
}
