/*
 * Holds two Runnables for the profile screen. The outer one passes a file and an image view to the
 * avatar loader, and the nested one writes a name and an address into the main activity's text
 * views. Both touch views, so they must run on the main thread.
 */
package app.voice

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.obvovan.mobile.radio.cemara.MainActivity
import java.io.File

class ProfileViewUpdater(
    private val loader: AvatarLoader,
    private val file: File?,
    private val view: ImageView,
    private val username: String,
    private val convertToBitmap: Int
) : Runnable {
    
    class ProfileUpdateRunnable(
        private val mainActivity: MainActivity,
        private val apiFullName: String,
        private val username: String,
        private val apiAddress: String
    ) : Runnable {
    
        /**
         * A blank value or the literal text "null" counts as missing. The name then falls back to
         * the username, and the address becomes empty.
         */
        override fun run() {
            // Tampilkan full_name
            if (apiFullName.isNotEmpty() && apiFullName != "null") {
                mainActivity.txtFullName.text = apiFullName
                mainActivity.txtFullName.visibility = View.VISIBLE
            } else {
                mainActivity.txtFullName.text = username
                mainActivity.txtFullName.visibility = View.VISIBLE
            }
            mainActivity.txtFullName.setTextColor(ContextCompat.getColor(mainActivity, android.R.color.holo_red_dark))
    
            if (apiAddress.isNotEmpty() && apiAddress != "null") {
                mainActivity.txtCityInfo.text = apiAddress
            } else {
                mainActivity.txtCityInfo.text = ""
            }
            mainActivity.txtCityInfo.setTextColor(ContextCompat.getColor(mainActivity, android.R.color.holo_red_dark))
    
        }
    }

    override fun run() {
        // Only modes 0 and 1 load an avatar, and in those modes file must be non-null or the !!
        // throws. Other modes do nothing.
        if (this.convertToBitmap == 0 || this.convertToBitmap == 1) {
            this.loader.loadFromFile(this.file!!, this.view, this.username)
        }
    }
}
