/*
 * Loads an avatar into an ImageView in steps chosen by which constructor built the task. A
 * redirect task starts a new thread running a background task. The background task makes sure a
 * cached default image exists, then posts a display task to the main handler. Any exception
 * instead posts a fallback task that shows a resource or a letter avatar.
 */
package app.voice

import android.widget.ImageView
import okhttp3.Request
import java.io.File

class AvatarLoadTask(
    private val owner: AvatarLoader,
    private val imageView: ImageView,
    private val username: String,
    fallbackResource: Int?
) : Runnable {

    /**
     * The primary constructor leaves mode at MODE_BACKGROUND; the two secondary constructors
     * differ only in argument order and set the other two modes.
     */
    private var mode = 0
    private var resourceId: Int? = fallbackResource

    companion object {
        private const val MODE_BACKGROUND = 0
        private const val MODE_MAIN_THREAD_FALLBACK = 1
        private const val MODE_REDIRECT_TO_THREAD = 2
    }

    constructor(fallbackResource: Int?, imageView: ImageView, owner: AvatarLoader, username: String) : this(owner, imageView, username, fallbackResource) {
        mode = MODE_MAIN_THREAD_FALLBACK
        resourceId = fallbackResource
    }

    constructor(owner: AvatarLoader, imageView: ImageView, fallbackResource: Int?, username: String) : this(owner, imageView, username, fallbackResource) {
        mode = MODE_REDIRECT_TO_THREAD
        resourceId = fallbackResource
    }

    override fun run() {
        if (mode == MODE_MAIN_THREAD_FALLBACK) {
            if (resourceId != null) {
                imageView.setImageResource(resourceId!!)
            } else {
                owner.showLetterAvatar(username, imageView)
            }
            return
        }

        if (mode == MODE_REDIRECT_TO_THREAD) {
            // Built with the primary constructor, so on the new thread it runs in background mode.
            Thread(AvatarLoadTask(owner, imageView, username, resourceId)).start()
            return
        }

        val mainHandler = owner.mainHandler
        try {
            val avatarFile = File(owner.avatarDir, "default.png")
            // Downloads only when the cached file is missing or empty; an empty body writes
            // nothing, and the display task is posted either way.
            if (!avatarFile.exists() || avatarFile.length() == 0L) {
                val request = Request.Builder().url("https://voice-server.example/avatar/default.png").build()
                val response = owner.httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    response.body?.bytes()?.let { bytes ->
                        if (bytes.isNotEmpty()) avatarFile.outputStream().use { it.write(bytes) }
                    }
                } else response.close()
            }
            mainHandler.post(AvatarDisplayTask(avatarFile, owner, imageView, username, resourceId))
        }
        catch (e: Exception) {
            mainHandler.post(AvatarLoadTask(resourceId, imageView, owner, username))
        }
    }
}
