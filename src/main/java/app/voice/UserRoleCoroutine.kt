package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Load user role dari server dengan cache */
suspend fun MainActivity.loadUserRole() {
    // Any failure, including a non-JSON body, is swallowed and leaves the previous role and admin
    // flag unchanged. A non-success response also changes nothing; it is closed unread.
    try {
        val request = Request.Builder()
            .url("https://app-server.example/get-user-role/$username")
            .build()
        val response = withContext(Dispatchers.Default) {
            httpClient.value.newCall(request).execute()
        }
        if (response.isSuccessful) {
            // A missing body becomes an empty string, which JSONObject rejects, landing in the
            // catch.
            val json = JSONObject(response.body?.string() ?: "")
            // A missing "role" defaults to "anggota", which never grants admin.
            currentUserRole = json.optString("role", "anggota")
            isAdmin = currentUserRole == "admin"

            // Cache role
            userRoleCache[username] = currentUserRole

            if (isAdmin) {
                setupAdminFeatures()
            }

            // Update UI dengan callback
            runOnUiThread {
                updateUsername()
            }
        } else response.close()
    } catch (_: Exception) {
    }
}
