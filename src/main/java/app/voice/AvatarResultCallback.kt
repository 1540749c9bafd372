/*
 * Handles an avatar check result for one user, with the mode choosing how to prefetch; the result
 * must be a Boolean, and null or any other type throws at the cast.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

class AvatarResultCallback : (Any?) -> Unit {
    private val mode: Int

    private val activity: MainActivity

    private val user: String

    constructor(activity: MainActivity, user: String, mode: Int) {
        this.mode = mode
        this.activity = activity
        this.user = user
    }

    override fun invoke(result: Any?) {
        when (this.mode) {
            0 -> {
                activity.avatarManager.prefetchAvatar(user, result as Boolean)
            }
            else -> {
                // Only a true result acts: the avatar on screen is reloaded when it belongs to
                // this user, and then it is prefetched.
                if (result as Boolean) {
                    if (activity.currentDisplayedAvatar == user) {
                        activity.runOnUiThread(MainUiRunnable(activity, user, 7))
                    }
                    activity.avatarManager.prefetchAvatar(user, true)
                }
            }
        }
    }
}
