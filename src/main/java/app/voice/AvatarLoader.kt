/*
 * Shows a user's avatar in an ImageView. A local PNG in the cache's avatars directory is tried on
 * the calling thread; if none is found, a worker thread asks the server for the avatar filename
 * and, if that file is a valid image, posts the decode to the main thread. Failures are retried,
 * then a generated letter avatar is shown. The view's tag holds the username it should show and is
 * checked before each posted update. Three synchronized maps hold per-user state: server
 * filenames, fetch times and the last file shown.
 */
package app.voice

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.obvovan.mobile.radio.cemara.MainActivity
import java.io.File
import java.util.Collections
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AvatarLoader(val activity: MainActivity) {

    /**
     * Lazy, so the activity's client is only read on the first network call, not when the loader
     * is built.
     */
    val httpClient: OkHttpClient by lazy { activity.client }

    val avatarDir by lazy {
        // mkdirs runs on first access and does nothing if the directory already exists.
        File(activity.cacheDir, "avatars").apply { mkdirs() }
    }

    /**
     * Keys are the username with spaces turned into underscores; the value "default.png" means the
     * server has no custom avatar. Worker threads and the main thread share these maps, so each is
     * synchronized.
     */
    val avatarFiles: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())   // username -> avatar filename (dari server)
    /**
     * Milliseconds of the last successful server answer per underscored username;
     * fetchAvatarFilename reuses an answer for 30 seconds after this time.
     */
    val fetchTimes: MutableMap<String, Long> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * Keyed by the raw username, not the underscored form. It holds the file name last shown, or
     * "letter_<username>" for a letter avatar, and loadAvatar uses it to skip repeat loads.
     */
    val fileNames: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sets the view directly; the worker paths reach it only through mainHandler posts.
     */
    fun showLetterAvatar(username: String, imageView: ImageView) {
        try {
            imageView.setImageBitmap(createLetterAvatar(username))
            imageView.tag = username
            fileNames[username] = "letter_$username"
        } catch (_: Exception) {}
    }

    // ---------- loading dari file ----------
    fun loadFromFile(file: File, imageView: ImageView, username: String) {
        try {
            if (!file.exists()) { showLetterAvatar(username, imageView); return }
            // A zero-length file is deleted so later lookups, which check the length, stop picking
            // it.
            if (file.length() == 0L) { file.delete(); showLetterAvatar(username, imageView); return }

            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; inSampleSize 1 decodes
            // at full size.
            val opts = BitmapFactory.Options().apply { inSampleSize = 1; inPreferredConfig = Bitmap.Config.RGB_565 }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, opts)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                imageView.tag = username
                fileNames[username] = file.name
            } else {
                // A file that will not decode is deleted, so the next load falls through to the
                // server.
                file.delete()
                showLetterAvatar(username, imageView)
            }
        } catch (_: Exception) {
            showLetterAvatar(username, imageView)
        }
    }

    // ---------- fetch ----------
    fun fetchAvatarFilename(username: String, forceRefresh: Boolean): String? {
        // Spaces become underscores to form the cache key and URL segment, e.g. "red fox" becomes
        // "red_fox".
        val safeUsername = username.replace(" ", "_")
        if (forceRefresh) { fetchTimes.remove(safeUsername); avatarFiles.remove(safeUsername) }
        else {
            val last = fetchTimes[safeUsername] ?: 0L
            // For example, fetched at 1,000,000 and now 1,025,000 gives 25,000 ≤ 30,000, so the
            // cached value, possibly "default.png", is returned; at 1,031,000 the server is asked
            // again.
            if (System.currentTimeMillis() - last <= 30000 && safeUsername in avatarFiles) {
                return avatarFiles[safeUsername]
            }
        }
        return try {
            val req = Request.Builder().url("https://radio-server.example/get-avatar-filename/$safeUsername").build()
            val resp = httpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                // An empty or non-JSON body makes JSONObject throw, which the catch turns into
                // null.
                val json = JSONObject(resp.body?.string() ?: "")
                // optString gives "null" for a JSON null, so a missing key, a JSON null and an
                // empty string all become "default.png".
                val avatar = json.optString("avatar", "default.png").let { if (it == "null" || it.isEmpty()) "default.png" else it }
                // The time is recorded only on a successful answer; failures return null and leave
                // the cache alone, so the next call asks the server again.
                fetchTimes[safeUsername] = System.currentTimeMillis()
                if (avatar != "default.png") {
                    avatarFiles[safeUsername] = avatar
                    avatar
                } else {
                    avatarFiles[safeUsername] = "default.png"
                    "default.png"
                }
            } else { resp.close(); null }
        } catch (_: Exception) { null }
    }

    private fun loadAvatarInBackground(
        username: String,
        forceRefresh: Boolean,
        imageView: ImageView,
        fallbackResId: Int?
    ) {
        val filename = fetchAvatarFilename(username, forceRefresh)
        // "default.png" and null both give no file, so a user without a custom avatar goes through
        // the retries before getting the letter avatar.
        val file = if (filename != null && filename != "default.png") File(avatarDir, filename) else null
        if (file != null && isValidImage(file)) {
            // This runs on a worker thread; decoding and view updates are posted to the main
            // thread, unless the view has been given to another user meanwhile.
            retryCounts.remove(username)
            mainHandler.post { if (imageView.tag == username) loadFromFile(file, imageView, username) }
        } else {
            retryOrFallback(username, imageView, fallbackResId, forceRefresh)
        }
    }

    fun retryOrFallback(username: String, imageView: ImageView, fallbackResId: Int?, forceRefresh: Boolean) {
        // Counts are per username and shared by every loader through the companion; a successful
        // load clears the count, and after 3 retries it is cleared and the letter avatar shown.
        if ((retryCounts[username] ?: 0) < 3) {
            retryCounts[username] = (retryCounts[username] ?: 0) + 1
            // This sleeps the current worker thread before a fresh worker starts. The count goes
            // 1, 2, 3, so there are up to four fetch attempts about a second apart before the
            // fallback.
            Thread.sleep(1000)
            Thread { loadAvatarInBackground(username, forceRefresh, imageView, fallbackResId) }.start()
        } else {
            retryCounts.remove(username)
            mainHandler.post {
                if (imageView.tag == username) showLetterAvatar(username, imageView)
            }
        }
    }

    fun loadAvatar(
        username: String,
        imageView: ImageView,
        fallbackResId: Int?,
        forceRefresh: Boolean
    ) {
        // An empty username shows the fallback resource if one is given, else a letter avatar of
        // "", which draws "U".
        if (username.isEmpty()) {
            mainHandler.post {
                if (fallbackResId != null) imageView.setImageResource(fallbackResId)
                else imageView.setImageBitmap(createLetterAvatar(""))
            }
            return
        }
        val lastUsername = imageView.tag as? String
        // Returns early when the view already carries this username, something was recorded for it
        // and a drawable is set.
        if (!forceRefresh && lastUsername == username && fileNames[username] != null && imageView.drawable != null) return
        // The tag is set before any async work, so results posted for an earlier user fail the tag
        // check.
        imageView.tag = username

        // jika bukan force, coba file lokal dulu
        if (!forceRefresh) {
            val safeUsername = username.replace(" ", "_")
            val cachedAvatar = avatarFiles[safeUsername]
            var localFile: File? = if (cachedAvatar != null && cachedAvatar != "default.png") File(avatarDir, cachedAvatar) else null
            if (localFile == null || !localFile.exists() || localFile.length() <= 0L) {
                // If the name known from the server is absent, the newest file by lastModified is
                // used, among files that start with the underscored name and end in ".png".
                localFile = avatarDir.listFiles { _, n -> n.startsWith(safeUsername) && n.endsWith(".png") }
                    ?.sortedByDescending { it.lastModified() }?.firstOrNull()
            }
            if (localFile != null && localFile.exists() && localFile.length() > 0L) {
                loadFromFile(localFile, imageView, username)
                // Recorded so the early-return check above skips the next call for this view.
                fileNames[username] = localFile.name
                return
            }
        }
        Thread {
            loadAvatarInBackground(username, forceRefresh, imageView, fallbackResId)
        }.start()
    }

    /**
     * Asks the server for the user's avatar file on a worker thread and tells callback whether it
     * changed from the one known before.
     */
    fun loadAvatar(username: String, callback: (Any?) -> Unit) {
        // The known name is read before the forced fetch replaces it. The callback runs on the
        // worker thread: it gets false if nothing was known or the fetch failed, and true for,
        // e.g., "a.png" changing to "b.png".
        val known = avatarFiles[username.replace(" ", "_")]
        Thread {
            val current = fetchAvatarFilename(username, true)
            callback(known != null && current != null && current != known)
        }.start()
    }

    fun deleteAvatars(username: String) {
        val safeUsername = username.replace(" ", "_")
        // Every file whose name starts with the underscored name is removed. fileNames uses the
        // raw username while the other maps use the underscored one.
        avatarDir.listFiles { _, n -> n.startsWith(safeUsername) && n.endsWith(".png") }?.forEach { it.delete() }
        avatarFiles.remove(safeUsername)
        fetchTimes.remove(safeUsername)
        fileNames.remove(username)
    }

    /**
     * Fills avatarFiles and fetchTimes ahead of time without touching any view.
     */
    fun prefetchAvatar(username: String, forceRefresh: Boolean) {
        if (username.isEmpty()) return
        Thread {
            fetchAvatarFilename(username, forceRefresh)
        }.start()
    }

    companion object {
        /**
         * In the companion, so one count per raw username is shared across all AvatarLoader
         * instances.
         */
        @JvmField val retryCounts: MutableMap<String, Int> = Collections.synchronizedMap(LinkedHashMap())

        // ---------- utility ----------
        @JvmStatic
        fun isValidImage(file: File): Boolean {
            return try {
                // inJustDecodeBounds reads only the header: decodeFile returns no bitmap but fills
                // outWidth and outHeight, which stay -1 when the data is not a decodable image.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                opts.outWidth > 0 && opts.outHeight > 0
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun createLetterAvatar(username: String): Bitmap {
            // The first character is uppercased; an empty name draws "U".
            val letter = username.firstOrNull()?.uppercase() ?: "U"
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val colors = listOf(
                Color.rgb(102, 126, 234), Color.rgb(118, 75, 162),
                Color.rgb(76, 175, 80), Color.rgb(244, 67, 54),
                Color.rgb(33, 150, 243), Color.rgb(255, 152, 0)
            )
            // The colour comes from the name's hash, so a name keeps its colour. For example,
            // "A".hashCode() is 65, 65 % 6 = 5, so it is orange (255,152,0).
            val color = colors[abs(username.hashCode()) % colors.size]
            canvas.drawCircle(100f, 100f, 100f, Paint().apply { this.color = color; isAntiAlias = true })
            val textPaint = Paint().apply {
                textSize = 80f; this.color = Color.WHITE; isAntiAlias = true; textAlign = Paint.Align.CENTER
            }
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // until the glyph is centred vertically on the 200×200 circle.
            canvas.drawText(letter, 100f, 100f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
            return bitmap
        }
    }
}
