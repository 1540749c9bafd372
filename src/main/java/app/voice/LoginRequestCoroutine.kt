/*
 * Sends the username, password and device id as a JSON POST and handles the reply on the caller's
 * thread. On success it saves the login to the activity's preferences or clears the saved values,
 * depending on the remember-me box. It then stores username and kota on the activity and either
 * opens the main screen or asks for permissions. On failure it reads error and status from the
 * body to choose a notification or a toast. Any exception ends in a short error toast.
 */
package app.voice

import android.widget.Toast
import com.obvovan.mobile.radio.cemara.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * LoginRequestCoroutine — POST login request via coroutine.
 * Parse JSON response, cek approval status (pending/rejected),
 * atau simpan login yang tertunda lalu lanjut ke MainActivity.
 */
@Suppress("DEPRECATION")
suspend fun loginRequestCoroutine(activity: LoginActivity, username: String, password: String, deviceId: String) {
    try {
        val json = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("device_id", deviceId)
        }
        val body = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
            .url("https://app-backend.example/login")
            .post(body)
            .build()
        // The network call and the body read run on Dispatchers.IO. The toasts and view reads after
        // them run on the caller's context, which needs to be the main thread. A missing body
        // becomes an empty string. JSONObject then throws, and the user sees the generic Error toast.
        val (response, responseBody) = withContext(Dispatchers.IO) {
            activity.client.newCall(request).execute().let { it to (it.body?.string() ?: "") }
        }
        if (response.isSuccessful) {
            val jsonResponse = JSONObject(responseBody)
            // Missing fields fall back to defaults. A missing isDifferentDevice means false, and a
            // missing kota becomes an empty string that is still saved and passed on.
            val isDifferentDevice = jsonResponse.optBoolean("isDifferentDevice", false)
            val kota = jsonResponse.optString("kota", "")
            if (activity.cbRememberMe.isChecked) {
                val rememberPassword = activity.cbRememberPassword.isChecked
                activity.saveCredentials(username, password, rememberPassword)
                val editor = activity.sharedPrefs.edit()
                editor.putBoolean("is_logged_in", true)
                editor.putString("device_id", deviceId)
                editor.putString("user_kota", kota)
                editor.apply()
            } else {
                // With remember-me unchecked, the stored login keys are removed and the
                // remember-password flag is cleared, while device_id is left as it is.
                val editor = activity.sharedPrefs.edit()
                editor.remove("is_logged_in")
                editor.remove("saved_username")
                editor.remove("saved_password")
                editor.remove("user_kota")
                editor.putBoolean("remember_password", false)
                editor.apply()
            }
            if (isDifferentDevice) {
                Toast.makeText(activity, "Login sukses. Perangkat sebelumnya akan terlogout.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, "Login sukses", Toast.LENGTH_SHORT).show()
            }
            // These are set before the permission check, so the values stay on the activity when
            // the permission path is taken, since that call gets no arguments.
            activity.pendingUsername = username
            activity.pendingKota = kota
            if (activity.arePermissionsGranted()) {
                activity.langsungKeMainActivity(username, kota)
            } else {
                activity.requestAllPermissions()
            }
        } else {
            // Error bodies must also be JSON. A plain-text or empty body throws here and lands in
            // the catch.
            val jsonError = JSONObject(responseBody)
            val errorMsg = jsonError.optString("error", "Login gagal")
            val status = jsonError.optString("status", "")
            // Either the status field or a phrase in the message sets the case. For example,
            // status rejected with any message counts as rejected, and a message containing
            // menunggu persetujuan with no status counts as pending.
            val isPending = status == "pending" ||
                errorMsg.contains("menunggu persetujuan")
            val isRejected = status == "rejected" ||
                errorMsg.contains("ditolak")
            // Pending is tested first, but pending and rejected both go to showErrorNotification.
            // Only other errors, including the Login gagal default, use a long toast.
            when {
                isPending -> activity.showErrorNotification(errorMsg)
                isRejected -> activity.showErrorNotification(errorMsg)
                else -> Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(activity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
