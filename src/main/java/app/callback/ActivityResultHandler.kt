/*
 * Routes activity results and keyboard-committed content to the object it was built with, and the
 * integer kind picks the branch. Kinds 1 and 2 pass a permission map to a static handler on the
 * login or main screen. Every other kind treats the result as a picked audio file for the roger
 * beep settings screen, stores its URI and refreshes that screen. onCommitContent is a separate
 * path that wraps input-method content in a ContentInfoCompat and offers it to the target as a
 * receiving view.
 */
package app.callback

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputContentInfo
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.obvovan.mobile.radio.cemara.LoginActivity
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity
import content.ContentInfoBuilder
import androidx.core.view.ContentInfoCompat
import content.ContentInfoCompatBuilder
import content.ContentInfoPlatformBuilder
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import widget.ReceiverView

/**
 * target is cast according to the path taken, so kind and target must be chosen together: kind 1
 * needs a LoginActivity, kind 2 a MainActivity, any other kind a RogerBeepSettingsActivity, and
 * onCommitContent a ReceiverView. A mismatch throws ClassCastException.
 */
class ActivityResultHandler(
    val target: KeyEvent.Callback,
    val kind: Int
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                LoginActivity.handlePermissionResult(target as LoginActivity, result as Map<String, Boolean>)
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                MainActivity.handlePermissionResult(target as MainActivity, result as Map<String, Boolean>)
            }
            else -> {
                // Any kind other than 1 or 2 ends up here, and RogerBeepSettingsActivity registers
                // with 3. A cancelled pick, or a result with no data URI, changes nothing.
                val activityResult = result as ActivityResult
                val activity = target as RogerBeepSettingsActivity
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val uri = activityResult.data?.data
                    if (uri != null) {
                        try {
                            // A persistable read grant keeps the URI readable after the app
                            // restarts. If the picker offered no persistable grant this throws,
                            // and the catch below shows the error in a toast without saving
                            // anything.
                            activity.contentResolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                            // The URI is stored as a string under custom_audio_uri before
                            // savePreferences rewrites the screen's other keys, and
                            // savePreferences does not touch this key. The label shows only the
                            // last path segment.
                            activity.rogerBeepPrefs.preferences.edit().putString("custom_audio_uri", uri.toString()).apply()
                            activity.rogerBeepPrefs.loadSettings()
                            activity.savePreferences()
                            activity.txtCustomAudio.text = "Selected: " + uri.lastPathSegment
                            Toast.makeText(activity, "Custom audio selected", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(
                                activity,
                                "Error selecting audio: " + e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    // Passes content committed by an input method on to the target view
    fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var handled = false
        var extras = opts
        // On API 25+, the read-permission flag asks for a permission request before the content is
        // read. If that request fails, this returns false and nothing reaches the view.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                // handled is still false at this point, so the content is dropped.
                return handled
            }
            val info = inputContentInfo.unwrap() as InputContentInfo
            // The bundle is copied so the caller's opts is left unchanged when the wrapped
            // InputContentInfo is added to it.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        // The clip holds a single item, the committed content URI, under the input method's
        // description.
        val clip = ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri))
        val builder: ContentInfoBuilder
        if (sdkInt >= Build.VERSION_CODES.S) {
            // API 31+ uses the platform-backed builder and older releases use the compat one. Both
            // get the input-method source.
            builder = ContentInfoPlatformBuilder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            val compatBuilder = ContentInfoCompatBuilder()
            builder = compatBuilder
            compatBuilder.clip = clip
            compatBuilder.source = ContentInfoCompat.SOURCE_INPUT_METHOD
        }
        builder.setLinkUri(inputContentInfo.linkUri)
        builder.setExtras(extras)
        val contentInfo: ContentInfoCompat = builder.build()
        // A null remainder means the view consumed all of the content
        if (ViewCompat.performReceiveContent(target as ReceiverView, contentInfo) == null) {
            handled = true
        }
        return handled
    }
}
