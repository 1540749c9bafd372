package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Caches the user's role. On a non-success status or any error, the cache is left unchanged.
 */
suspend fun userRoleFetcher(username: String, activity: MainActivity) {
    try {
        val apiUrl = "https://api.example/get-user-role/$username"

        val request = Request.Builder().url(apiUrl).build()
        // Eksekusi tarik data di background thread (IO)
        val response = withContext(Dispatchers.IO) {
            // execute() blocks, so it runs on the IO dispatcher.
            activity.httpClient.value.newCall(request).execute()
        }

        if (response.isSuccessful) {
            // An empty body makes JSONObject throw, and the catch swallows it, so nothing is
            // cached.
            val responseData = response.body?.string() ?: ""
            val jsonObject = JSONObject(responseData)

            // Ambil role dari JSON respon.
            // Kalau tidak ada, default-nya 'anggota'.
            val fetchedRole = jsonObject.optString("role", "anggota")

            // Simpan role ke cache
            activity.userRoleCache[username] = fetchedRole

        } else response.close()
    } catch (e: Exception) {
        // Tangkap error kalau internet mati atau server gagal diakses
    }
}
