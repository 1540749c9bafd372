/*
 * Loads details for any given username, not just the current user, and updates the profile view on
 * the main thread. HTTP errors and exceptions each post a MainUiRunnable carrying the username
 * instead, with a different number.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UserProfileLoader(private val activity: MainActivity, private val username: String) {
    
    suspend fun loadProfile() {
        try {
            val request = Request.Builder()
                .url("https://voice-server.example/get-user-details/$username")
                .build()
            
            val response = withContext(Dispatchers.IO) { UserProfileFetchTask(activity, request, null).invokeSuspend(Unit) as okhttp3.Response }
            if (response.isSuccessful) {
                val json = response.body?.string() ?: ""
                val jsonObject = JSONObject(json)
                val fullName = jsonObject.optString("full_name", "")
                val userCity = jsonObject.optString("kota", "")

                // Missing full_name or kota fields arrive here as empty strings.
                activity.runOnUiThread(ProfileViewUpdater.ProfileUpdateRunnable(activity, fullName, username, userCity))
            } else {
                activity.runOnUiThread(MainUiRunnable(activity, username, 4))
            }
        } catch (e: Exception) {
            // Network failures and unparseable bodies end here, posting with 5 where an HTTP error
            // posts with 4.
            activity.runOnUiThread(MainUiRunnable(activity, username, 5))
        }
    }
}
