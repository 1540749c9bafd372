/*
 * Sends an admin kick request for the target user in the selected channel, using the same
 * two-attempt network pattern as the join call but with different timeouts. Success shows a
 * confirmation, and when the target is the current user it also calls handleKickedByAdmin. A
 * failure status shows the server's error, and any thrown exception shows its message.
 */
package app.voice

import android.widget.Toast
import com.obvovan.mobile.radio.cemara.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Kick user dari channel — request admin dikirim ke server.
 */
suspend fun MainActivity.kickUser(targetUsername: String) {
    try {
        val json = JSONObject().apply {
            put("adminUsername", username)
            put("targetUsername", targetUsername)
            put("channel", selectedChannelId)
        }
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = okhttp3.Request.Builder()
            .url("https://voice-server.example/admin/kick-user")
            .post(body)
            .build()

        // The first attempt allows only HTTP/1.1 with a 10 s connect and 15 s read timeout. On any
        // exception the same request is sent again with shorter 3/5/3 second timeouts and HTTP/2
        // allowed.
        val response = withContext(Dispatchers.IO) {
            try {
                val client = try {
                    OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
                        .build()
                } catch (e: Exception) {
                    OkHttpClient()
                }
                client.newCall(request).execute()
            } catch (e: Exception) {
                val client = try {
                    OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .protocols(listOf(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1))
                        .build()
                } catch (e2: Exception) {
                    OkHttpClient()
                }
                client.newCall(request).execute()
            }
        }

        val resBody = response.body?.string() ?: ""
        // Only a 2xx status counts as success. There is no separate 401 handling here, so every
        // other status goes to the error branch.
        if (response.isSuccessful) {
            Toast.makeText(this@kickUser, "✅ $targetUsername berhasil di-kick", Toast.LENGTH_SHORT).show()
            // Jika kick diri sendiri
            if (targetUsername == username) {
                handleKickedByAdmin()
            }
        } else {
            // An error body that is not JSON throws here and ends in the catch below, which shows
            // the exception message instead.
            val errMsg = org.json.JSONObject(resBody).optString("error", "Gagal kick user")
            Toast.makeText(this@kickUser, "❌ $errMsg", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(this@kickUser, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
