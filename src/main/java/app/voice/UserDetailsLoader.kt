/*
 * Fetches one user's details from the server and closes the loading dialog as soon as a reply or
 * an exception arrives. It then either passes a UserDetail to the activity's detail dialog or
 * shows a short toast.
 */
package app.voice

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request

class UserDetailsLoader(
    private val userId: String,
    private val loadingDialog: app.compat.AppDialog,
    private val activity: com.obvovan.mobile.radio.cemara.MainActivity
) {
    suspend fun load() {
        try {
            val request = Request.Builder()
                .url("https://app-server.example/get-user-details/$userId")
                .build()
            
            val response = withContext(Dispatchers.IO) {
                activity.client.newCall(request).execute()
            }
            
            loadingDialog.dismiss()
            // The body is read before the status check because error replies are also parsed, for
            // their error message.
            val responseBody = response.body?.string() ?: ""
            
            if (response.isSuccessful) {
                val json = JSONObject(responseBody)
                
                // A missing id or username makes getInt or getString throw, which ends in the
                // error toast. Optional text fields become null when empty or equal to the text
                // "null". The other fields fall back to anggota, approved, default.png and
                // inactive.
                val userDetail = UserDetail(
                    id = json.getInt("id"),
                    username = json.getString("username"),
                    fullName = json.optString("full_name", "").takeIf { it.isNotEmpty() && it != "null" },
                    noWhatsapp = json.optString("no_whatsapp", "").takeIf { it.isNotEmpty() && it != "null" },
                    kota = json.optString("kota", "").takeIf { it.isNotEmpty() && it != "null" },
                    provinsi = json.optString("provinsi", "").takeIf { it.isNotEmpty() && it != "null" },
                    role = json.optString("role", "anggota"),
                    status = json.optString("status", "approved"),
                    avatar = json.optString("avatar", "default.png"),
                    deviceStatus = json.optString("device_status", "inactive")
                )
                
                activity.showUserDetailDialog(userDetail)
            } else {
                // If the error body is not JSON, JSONObject throws and the catch shows the
                // exception message instead.
                val json = JSONObject(responseBody)
                Toast.makeText(activity, json.optString("error", "Gagal mengambil data"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            loadingDialog.dismiss()
            Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
