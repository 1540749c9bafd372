package profile

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Writes the app's baseline profile through androidx.profileinstaller. */
class ProfileInstallTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        ProfileInstaller.writeProfile(context)
    }
}
