/*
 * Fetches the channel JSON array on the IO dispatcher, splits each entry into parallel id and name
 * lists and an id-to-password map, and shows a non-cancelable picker built from them. The picker's
 * item order matches the lists' index order, and ChannelSelectListener receives those lists
 * unchanged with mode 1. Any exception from the request, the parsing or the dialog lands in the
 * catch, which reports it in txtStatus and a long toast.
 */
package app.voice

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray

/**
 * Fetches the channel list from the server and shows a dialog to pick one.
 * Password-protected channels are marked with a lock.
 */
internal suspend fun ChannelLoader(activity: com.obvovan.mobile.radio.cemara.MainActivity) {
    try {
        val req = okhttp3.Request.Builder().url("https://radio-server.example/channels").build()
        val res = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            activity.client.newCall(req).execute()
        }
        val body = res.body?.string() ?: ""
        val arr = JSONArray(body)
        val ids = ArrayList<String>()
        val names = ArrayList<String>()
        val passwords = LinkedHashMap<String, String>()

        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.getString("id")
            val name = o.getString("name")
            // A missing password becomes an empty string, which the label step below treats as an
            // open channel.
            val pass = o.optString("password", "")
            ids.add(id); names.add(name); passwords[id] = pass
        }

        val displayNames = names.mapIndexed { i, name ->
            val id = ids[i]
            val pass = passwords[id] ?: ""
            val prefix = if (pass.isNotEmpty()) "🔒 " else "🌐 "
            "$prefix$name"
        }.toTypedArray()

        AlertDialog.Builder(activity)
            .setTitle("Pilih Channel")
            .setCancelable(false)
            .setItems(displayNames, ChannelSelectListener(activity, ids, names, passwords, 1))
            .setNegativeButton("Batal", DialogActionListener(activity, 5))
            .show()
    } catch (e: Exception) {
        activity.txtStatus.text = "Status: Gagal ambil channel"
        Toast.makeText(activity, "Gagal ambil channel: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
