/*
 * Fetches the current user's details, stores the full name on the activity and hands the city to a
 * main-thread runnable. A non-success response or any exception changes nothing.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UserNameLoader(private val activity: MainActivity) {
    
    suspend fun loadName() {
        try {
            val request = Request.Builder()
                .url("https://voice-server.example/get-user-details/${activity.username}")
                .build()
            
            val response = withContext(Dispatchers.IO) { UserNameFetchTask(activity, request, null).invokeSuspend(Unit) as okhttp3.Response }
            if (response.isSuccessful) {
                val json = response.body?.string() ?: ""
                val jsonObject = JSONObject(json)
                // A missing full_name field stores an empty string, overwriting any earlier name.
                activity.userFullName = jsonObject.optString("full_name", "")
                val userCity = jsonObject.optString("kota", "")
                
                // Unlike the name, the city is applied only through the runnable on the UI thread.
                activity.runOnUiThread(MainUiRunnable(activity, userCity, 6))
            }
        } catch (e: Exception) {
            // Failures leave the name and city unchanged
        }
    }
}
