package app.voice

/** Told the outcome of an avatar refresh. */
interface AvatarManagerCallback {
    fun onAvatarLoaded(user: String, avatarUrl: String)
    fun onError(error: String)
}
