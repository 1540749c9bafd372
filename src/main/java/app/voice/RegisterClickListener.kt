/*
 * Handles the register screen's buttons. The register type reads and trims the form fields,
 * rejects an empty username or password with a toast, then posts the fields as JSON to the
 * register endpoint in a lifecycle coroutine. Success closes the screen and failure shows the
 * server's error text. Every other type just finishes the activity.
 */
package app.voice

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.obvovan.mobile.radio.cemara.RegisterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RegisterClickListener(
    private val activity: RegisterActivity,
    private val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            TYPE_REGISTER -> {
                val username = activity.etUsername.text.toString().trim()
                val kota = activity.etKota.text.toString().trim()
                val provinsi = activity.etProvinsi.text.toString().trim()
                val password = activity.etPassword.text.toString().trim()

                // Only username and password are required; city and province are sent even when
                // empty.
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(activity, "Username dan password wajib diisi", Toast.LENGTH_SHORT).show()
                    return
                }

                // lifecycleScope cancels the request when the activity is destroyed, and its main
                // dispatcher runs the toasts and finish.
                activity.lifecycleScope.launch {
                    try {
                        val json = JSONObject().apply {
                            put("username", username)
                            put("password", password)
                            put("kota", kota)
                            put("provinsi", provinsi)
                        }
                        
                        val body = json.toString().toRequestBody("application/json".toMediaType())
                        val request = Request.Builder()
                            .url("https://voice-server.example/register")
                            .method("POST", body)
                            .build()

                        // Only the fetch moves to the IO dispatcher; the cast expects the fetch
                        // task to return an OkHttp Response.
                        val response = withContext(Dispatchers.IO) { RegisterFetchTask(activity, request, null).invokeSuspend(Unit) as okhttp3.Response }
                        val responseData = response.body?.string() ?: ""

                        if (response.isSuccessful) {
                            Toast.makeText(activity, "Registrasi berhasil! Silakan login", Toast.LENGTH_LONG).show()
                            activity.finish()
                        } else {
                            // A non-JSON error body throws here and ends in the generic error
                            // toast; a missing error field gives the default message.
                            val errorJson = JSONObject(responseData)
                            val errorMsg = errorJson.optString("error", "Registrasi gagal")
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> activity.finish()
        }
    }

    companion object {
        const val TYPE_BACK = 1
        const val TYPE_REGISTER = 0
    }
}
