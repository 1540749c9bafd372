package app.voice

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.obvovan.mobile.radio.cemara.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Blocking download on the caller's dispatcher, so call it off the main thread. Failures and
 * non-success responses leave the view unchanged. The response is closed after use.
 */
suspend fun MainActivity.fetchAvatarRoutine(
    avatarUrl: String,
    imageView: ImageView
) {
    try {
        val request = Request.Builder()
            .url(avatarUrl)
            .build()

        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val bitmap = BitmapFactory.decodeStream(response.body?.source()?.inputStream())
            withContext(Dispatchers.Main) {
                // Must run on the main thread; a body that does not decode gives a null bitmap,
                // which clears the image.
                imageView.setImageBitmap(bitmap)
            }
        }
        response.close()

    } catch (e: Exception) {
    }
}
