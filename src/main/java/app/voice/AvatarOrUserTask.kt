/*
 * Runnable with two roles chosen by kind. Kind 0 treats target as the avatar loader and quietly
 * fills the avatar cache: it resolves the file name, skips the download when a cached copy exists
 * and force is false, and saves through a temporary file. Any other kind treats target as the
 * activity and reports a started speaker, passing force as the local flag. Nothing is shown on
 * screen for kind 0, and any exception there is dropped.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * Runnable with two jobs: kind 0 downloads and caches a user's avatar in the background,
 * any other kind forwards the user and flag to the activity.
 */
class AvatarOrUserTask(
    private val kind: Int,
    private val target: Any,
    private val username: String,
    private val force: Boolean
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // This cast runs before the try, so a target of the wrong type throws out of run
                // instead of being ignored.
                val loader = target as AvatarLoader
                try {
                    val filename = loader.fetchAvatarFilename(username, force)
                    // Uses the same rejection rules as the display download: a null name, the
                    // default name or a name with path parts.
                    if (filename == null || filename == "default.png" || !isPlainFileName(filename)) return
                    val avatarFile = File(loader.avatarDir, filename)
                    // A non-empty cached file is reused unless force is set.
                    if (!force && avatarFile.exists() && avatarFile.length() > 0) return
                    val avatarUrl = "https://app-server.example/avatar/$filename"
                    val request = Request.Builder().url(avatarUrl).build()
                    val response = loader.httpClient.newCall(request).execute()
                    if (!response.isSuccessful) { response.close(); return }
                    val body = response.body ?: return
                    val bytes = body.bytes()
                    if (bytes.isEmpty()) return
                    // The download goes to a temporary file first, and only a buffer that passes
                    // isValidImage is renamed over the cached avatar. Invalid data is deleted.
                    val tempFile = File(loader.avatarDir, "$filename.tmp")
                    FileOutputStream(tempFile).use { fos -> fos.write(bytes); fos.flush() }
                    if (AvatarLoader.isValidImage(tempFile)) {
                        if (avatarFile.exists()) avatarFile.delete()
                        tempFile.renameTo(avatarFile)
                    } else {
                        tempFile.delete()
                    }
                } catch (_: Exception) {
                    // silently ignore
                }
            }
            else -> {
                (target as MainActivity).showSpeakerStarted(username, isLocal = force)
            }
        }
    }

    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000')
}
