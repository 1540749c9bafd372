/*
 * Asks the server whether the current user was kicked from the selected channel, and calls the
 * activity's kick handler when the JSON reply has kicked set to true; exceptions end the check
 * without effect.
 */
package app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request

class KickCheck(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) {

    suspend fun check() {
        try {
            val request = Request.Builder()
                .url("https://app-server.example/check-kicked/${activity.username}/${activity.selectedChannelId}")
                .build()
            
            // Only the blocking network call runs on the IO dispatcher; parsing and the handler
            // call resume on the caller's context.
            val response = withContext(Dispatchers.IO) {
                activity.client.newCall(request).execute()
            }
            
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                if (json.optBoolean("kicked", false)) {
                    activity.handleKickedByAdmin()
                }
            } else response.close()
        } catch (e: Exception) {
        }
    }

}
