/*
 * Fetches the current user's details and passes city and full name to a UI runnable on the main
 * thread. An HTTP error or any exception falls back to cached city data.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UserCityLoader(private val activity: MainActivity) {
    
    suspend fun load() {
        try {
            val request = Request.Builder()
                .url("https://voice-server.example/get-user-details/${activity.username}")
                .build()
            
            // The blocking fetch runs on the IO dispatcher, then the caller's context resumes.
            val response = withContext(Dispatchers.IO) { UserCityFetchTask(activity, request, null).invokeSuspend(Unit) as okhttp3.Response }
            if (response.isSuccessful) {
                val json = response.body?.string() ?: ""
                val jsonObject = JSONObject(json)
                // Missing fields become empty strings, so a success response without them still
                // updates the UI.
                val userCity = jsonObject.optString("kota", "")
                val userName = jsonObject.optString("full_name", "")
                
                activity.runOnUiThread(UserUiRunnable(userCity, activity, userName, 7))
            } else {
                activity.useCachedCityData()
            }
        } catch (e: Exception) {
            // Also reached when the body is not valid JSON.
            activity.useCachedCityData()
        }
    }
}
