/*
 * Sends the user, channel, password and device id to the join endpoint and reacts to the status
 * code. A 401 shows the server's message and forces a logout. Success stores the last channel and
 * the token, refreshes the service notification and connects to the room. Other statuses show the
 * error. Toasts and view updates after the IO block run on the caller's dispatcher, so callers
 * must be on the main thread.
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
 * Join channel — request ke server untuk dapat token, lalu connect ke room.
 * Device id ikut dikirim ke server.
 */
suspend fun MainActivity.joinChannel(password: String, isReconnect: Boolean) {
    try {
        val json = JSONObject().apply {
            put("username", username)
            put("channel", selectedChannelId)
            put("password", password)
            put("device_id", this@joinChannel.deviceId)
        }
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = okhttp3.Request.Builder()
            .url("https://voice-server.example/join-channel")
            .post(body)
            .build()

        // The first attempt allows only HTTP/1.1. Any exception from it, timeouts included, sends
        // the same request again with HTTP/2 also allowed, and a second failure ends in the outer
        // catch.
        val response = withContext(Dispatchers.IO) {
            try {
                val client = try {
                    OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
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
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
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

        if (response.code == 401) {
            // An empty or non-JSON body still logs out, with the default text.
            val errMsg = runCatching { org.json.JSONObject(resBody).optString("error", "Sesi berakhir") }.getOrDefault("Sesi berakhir")
            Toast.makeText(this@joinChannel, "⚠️ $errMsg", Toast.LENGTH_LONG).show()
            forceLogoutBecauseDeviceMismatch()
            return
        }

        if (response.isSuccessful) {
            // Simpan channel terakhir
            saveLastChannel(selectedChannelId, selectedChannelName, password)
            val data = org.json.JSONObject(resBody)
            token = data.getString("token")
            updatePTTServiceNotification(true)
            // On reconnect the talking flag, speaker name and speaking list are cleared before
            // connecting.
            if (isReconnect) {
                isSomeoneTalking.set(false)
                currentSpeakerName = ""
                speakingParticipants.clear()
                connectToRoom(true)
            } else {
                connectToRoom(false)
            }
        } else {
            // A body that is not JSON makes this throw, so no Toast appears and the status becomes
            // "Join error".
            val errMsg = org.json.JSONObject(resBody).optString("error", "Join gagal")
            Toast.makeText(this@joinChannel, errMsg, Toast.LENGTH_LONG).show()
            if (errMsg.contains("password", ignoreCase = true)) showPasswordForChannel()
            // Reconnects keep the status text here, though the outer catch sets it in both cases.
            if (!isReconnect) txtStatus.text = "❌ Join gagal"
        }
    } catch (e: Exception) {
        txtStatus.text = "❌ Join error"
    }
}
