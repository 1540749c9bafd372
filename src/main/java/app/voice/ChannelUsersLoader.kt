package app.voice

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches details of the given channel members and builds their display labels
 * (role icon, full name, and a marker for the current user).
 */
internal suspend fun ChannelUsersLoader(activity: com.obvovan.mobile.radio.cemara.MainActivity, usernames: ArrayList<String>) {
    try {
        val detailsReq = okhttp3.Request.Builder().url("https://radio-server.example/get-channel-users-details/${activity.selectedChannelId}").build()
        val detailsRes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            activity.client.newCall(detailsReq).execute()
        }

        val usersMap = LinkedHashMap<String, JSONObject>()
        if (detailsRes.isSuccessful) {
            val body = detailsRes.body?.string() ?: ""
            val detailsArr = JSONArray(body)
            for (i in 0 until detailsArr.length()) {
                val u = detailsArr.getJSONObject(i)
                val username = u.getString("username")
                usersMap[username] = u
            }
        } else detailsRes.close()

        val items = usernames.map { u ->
            val details = usersMap[u]
            // Fall back to the cached role when the server sent no details for this user
            val role = details?.optString("role", "anggota") ?: activity.userRoleCache[u] ?: "anggota"

            val fullName = details?.optString("full_name", "") ?: ""
            val display = if (fullName.isNotEmpty()) "$fullName ($u)" else u

            val rolePrefix = if (role == "admin") "👑 " else "👤 "
            val youSuffix = if (u == activity.username) " (Anda)" else ""

            "$rolePrefix$display$youSuffix"
        }.toTypedArray()

        activity.runOnUiThread(UserUiRunnable(activity, items, usernames, 8))

    } catch (e: Exception) {
        activity.runOnUiThread(app.ui.UiTask(4, usernames, activity))
    }
}
