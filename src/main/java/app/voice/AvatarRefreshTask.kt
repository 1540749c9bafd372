package app.voice

/**
 * Refreshes one user's cached avatar through AvatarOrUserTask's download, then tells the callback
 * the avatar's address, or an error when the server has no avatar for the user.
 */
class AvatarRefreshTask(
    private val username: String,
    private val loader: AvatarLoader,
    private val callback: AvatarManagerCallback
) : Runnable {
    override fun run() {
        AvatarOrUserTask(0, loader, username, false).run()
        val filename = loader.avatarFiles[username.replace(" ", "_")]
        if (filename != null && filename != "default.png") {
            callback.onAvatarLoaded(username, "https://app-server.example/avatar/$filename")
        } else {
            callback.onError("No avatar for $username")
        }
    }
}
