/*
 * Wraps one of several unrelated jobs in a Runnable, chosen by an integer code, with two untyped
 * arguments that are cast to whatever that code expects. run switches on taskId, casts arg1 and
 * arg2, and does the job: delivering a loaded typeface, forwarding an audio route event, capturing
 * a bitmap frame, scheduling profile installation, showing the online-user dialog, showing an
 * error toast, playing PCM audio, launching an APK installer, or downloading an update. The
 * download branch chains into code 8 on the activity's UI thread once the file is saved, so the
 * two codes form a download-then-install sequence. A code paired with arguments of the wrong types
 * fails with a ClassCastException at the cast.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.profileinstaller.ProfileInstallerInitializer
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.track.video.BitmapFrameCapturer
import java.io.IOException
import java.util.ArrayList
import java.util.Random
import okhttp3.Request
import okhttp3.ResponseBody
import profile.HandlerFactory
import profile.ProfileInstallTask
import fonts.TypefaceCallback
import app.voice.BeepDefinition
import app.voice.ErrorToastRunnable
import app.voice.RogerBeepGenerator
import app.voice.UpdateManager
import audio.AudioRouteEvent

class UiTask(
    val taskId: Int,
    val arg1: Any?,
    val arg2: Any?
) : Runnable {

    override fun run() {
        // Any code outside 0 to 8, including a negative one, falls into the final update download
        // branch.
        when (taskId) {
            0 -> {
                val callback = arg1 as TypefaceCallback
                val finalTypeface = arg2 as Typeface
                callback.onTypefaceLoaded(finalTypeface)
            }
            1 -> {
                val handler = arg1 as AudioSwitchHandler
                val event = arg2 as AudioRouteEvent
                AudioSwitchHandler.handleAudioRouteEvent(handler, event)
            }
            2 -> {
                val capturer = arg1 as BitmapFrameCapturer
                val bitmap = arg2 as Bitmap
                BitmapFrameCapturer.tryCaptureFrame(capturer, bitmap)
            }
            3 -> {
                val initializer = arg1 as ProfileInstallerInitializer
                // Jadwalkan instalasi profil dengan jeda acak
                val handler: Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    HandlerFactory.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) returns 0 to 999, so the install task runs 5000 to 5999 ms later.
                // For example, a draw of 250 gives a delay of 5250 ms.
                val delay = Random().nextInt(1000)
                val appContext = arg2 as Context
                handler.postDelayed(ProfileInstallTask(appContext, 0), (delay + 5000).toLong())
            }
            4 -> {
                val users = arg1 as ArrayList<String>
                val activity = arg2 as MainActivity

                // A user with no cached role defaults to anggota and gets the person icon. Only
                // the exact role admin gets the crown. For example, the local user bob with no
                // cache entry shows as 👤 bob (Anda).
                val displayItems: List<String> =
                    users.map { user ->
                        val role = activity.userRoleCache[user] ?: "anggota"
                        val icon = if (role == "admin") "👑 " else "👤 "
                        val suffix = if (user == activity.username) " (Anda)" else ""
                        "$icon$user$suffix"
                    }

                val itemsArray: Array<String> =
                    displayItems.toTypedArray()

                val builder = AlertDialog.Builder(activity)
                builder.setTitle("📋 Daftar User Online di " + activity.selectedChannelName)
                builder.setItems(
                    itemsArray,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        if (which >= 0 && which < users.size) {
                            val selectedUser = users.get(which)
                            activity.showUserInfo(selectedUser)
                        }
                    }
                )
                // A null listener means the Tutup button only closes the dialog.
                builder.setNegativeButton("Tutup", null)
                builder.show()
            }
            5 -> {
                val mainActivity = arg1 as MainActivity
                val error = arg2 as Exception

                // Kotlin string concatenation turns a null message into the text Error: null.
                Toast.makeText(
                    mainActivity,
                    "Error: " + error.message,
                    Toast.LENGTH_SHORT
                ).show()
            }
            6 -> {
                val generator = arg1 as RogerBeepGenerator
                val def = arg2 as BeepDefinition

                // This branch and code 7 block whichever thread runs them. They do this through
                // the stream-mode writes and the sleep, for the length of the playback.
                try {
                    val samples = generator.generateSamples(def)

                    // Hanya durasi pertama yang dipakai
                    val totalDuration = def.durations[0] // Duration in ms
                    val bufferSize = AudioTrack.getMinBufferSize(
                        RogerBeepGenerator.SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    )

                    // The buffer is the larger of twice the minimum buffer size and the clip's
                    // size in bytes. Each 16-bit sample takes two bytes, so 8000 samples need
                    // 16000 bytes.
                    val audioTrack = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        RogerBeepGenerator.SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        kotlin.math.max(
                            bufferSize * 2,
                            samples.size * 2
                        ),
                        AudioTrack.MODE_STREAM
                    )

                    // A track that failed to initialize is released at once, and run returns
                    // without playing anything.
                    if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
                        Log.e("RogerBeepGenerator", "AudioTrack not initialized for beep sequence")
                        audioTrack.release()
                        return
                    }

                    // Set volume based on settings
                    audioTrack.setVolume(generator.settings.volume)

                    // play starts before the writes, so in stream mode the audio begins sounding
                    // as the chunks arrive.
                    audioTrack.play()

                    // Write all samples in chunks
                    val chunkSize = 1024
                    var offset = 0
                    // Samples are written 1024 at a time, and the last chunk takes whatever
                    // remains. For example, 2500 samples go out as 1024, 1024 and 452.
                    while (offset < samples.size) {
                        val write = kotlin.math.min(
                            chunkSize,
                            samples.size - offset
                        )
                        audioTrack.write(samples, offset, write)
                        offset += write
                    }

                    // SYNCHRONOUS SLEEP
                    Thread.sleep(totalDuration.toLong())

                    // stop and release come after the sleep so that the track is not torn down
                    // while queued audio is still playing.
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {
                    // Any failure here is only logged, including an interrupted sleep or an
                    // exception from generateSamples.
                    Log.e("RogerBeepGenerator", "Error playing beep sequence", e)
                }
            }
            7 -> {
                val audioToPlay = arg1 as ShortArray
                val generator = arg2 as RogerBeepGenerator

                // The duration comes from the sample count as size times 1000 divided by the
                // sample rate, truncated to whole milliseconds. The 1000L keeps the arithmetic in
                // Long. For instance, 22050 samples at a rate of 44100 would give 500 ms.
                try {
                    // Calculate total duration
                    val totalDurationMs =
                        (audioToPlay.size * 1000L) / RogerBeepGenerator.SAMPLE_RATE

                    Log.d(
                        "RogerBeepGenerator",
                        "Playing audio: duration=" + totalDurationMs + "ms, samples=" + audioToPlay.size
                    )

                    // Create AudioTrack
                    val bufferSize = AudioTrack.getMinBufferSize(
                        RogerBeepGenerator.SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    )

                    // The buffer is sized the same way as in code 6, so it can hold the whole clip
                    // whenever the clip is larger than twice the minimum buffer.
                    val audioTrack = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        RogerBeepGenerator.SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        kotlin.math.max(
                            bufferSize * 2,
                            audioToPlay.size * 2
                        ),
                        AudioTrack.MODE_STREAM
                    )

                    // If the track failed to initialize, it is released and the method returns
                    // without logging completion.
                    if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
                        Log.e("RogerBeepGenerator", "AudioTrack not initialized!")
                        audioTrack.release()
                        return
                    }

                    // Set volume based on settings
                    audioTrack.setVolume(generator.settings.volume)

                    audioTrack.play()

                    // Write in chunks
                    val chunkSize = 1024
                    var offset = 0
                    // Audio is written in 1024-sample chunks, with the final chunk trimmed to the
                    // remainder.
                    while (offset < audioToPlay.size) {
                        val write = kotlin.math.min(
                            chunkSize,
                            audioToPlay.size - offset
                        )
                        audioTrack.write(audioToPlay, offset, write)
                        offset += write
                    }

                    // SYNCHRONOUS SLEEP until playback ends
                    Thread.sleep(totalDurationMs)

                    // The track is stopped and released only after the computed duration has
                    // passed, so the last written samples have time to play.
                    audioTrack.stop()
                    audioTrack.release()

                    Log.d("RogerBeepGenerator", "Audio playback completed")
                } catch (e: Exception) {
                    Log.e("RogerBeepGenerator", "Error playing audio on main thread", e)
                }
            }
            8 -> {
                val settingsActivity = arg1 as SettingsActivity
                val apkUri = arg2 as Uri
                // The update dialog, if one exists, is dismissed before the installer is launched,
                // even when that launch then fails.
                settingsActivity.updateDialog?.dismiss()
                val updateManager = settingsActivity.updateManager
                try {
                    val installIntent = Intent(Intent.ACTION_VIEW)
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // From API 24 the intent also grants read access to the URI, so the activity
                    // that handles it can open the APK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The package-archive MIME type, together with ACTION_VIEW, asks the system
                    // for an activity that can install the file.
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                    updateManager.settings.startActivity(installIntent)
                } catch (e: Exception) {
                    // The install error is shown only if the manager still holds an activity
                    // reference. Otherwise the failure is dropped silently.
                    val holder = updateManager.activityRef
                    if (holder != null) {
                        val message = "Failed to install APK: " + e.message
                        val activity = holder.activity as SettingsActivity
                        activity.runOnUiThread(ErrorToastRunnable(activity, message, 1))
                    }
                }
            }
            else -> {
                // Download the update APK
                val versionName = arg1 as String
                // execute() makes a blocking network call, so this branch must run off the main
                // thread. Android rejects network calls made on the main thread.
                val manager = arg2 as UpdateManager

                try {
                    // versionName is added to the query string exactly as given.
                    val downloadUrl =
                        "https://updates.example/api/download-apk?version=" + versionName
                    val request: Request = Request.Builder()
                        .url(downloadUrl)
                        .header("User-Agent", "AndroidApp/" + manager.getAppVersion())
                        .build()

                    val response =
                        manager.httpClient.newCall(request).execute()
                    // A non-success response is closed and turned into an IOException. Its message
                    // reaches the user through the catch below.
                    if (!response.isSuccessful) {
                        response.close()
                        val errorMsg = "Download failed: " + response.message
                        throw IOException(errorMsg)
                    }

                    val fileName = "app_update_$versionName.apk"

                    // contentLength is -1 when the body is null or its length is unknown. That
                    // value is handed to downloadFile unchanged.
                    val responseBody: ResponseBody? = response.body
                    val contentLength = if (responseBody != null)
                        responseBody.contentLength()
                    else
                        -1L

                    // Save the downloaded file
                    val downloadedFile = manager.downloadFile(
                        responseBody!!.source().inputStream(),
                        fileName,
                        contentLength
                    )

                    // A null result from downloadFile is treated as a failure and rethrown as an
                    // IOException, so it ends in the same error toast.
                    if (downloadedFile != null) {
                        val finalFileUri: Uri = manager.getFileUri(downloadedFile)

                        // Notify activity on UI thread to show install prompt
                        val holder = manager.activityRef
                        // The install step is posted as code 8 on the activity's UI thread, so the
                        // dialog and the installer launch happen there and not on the download
                        // thread.
                        if (holder != null) {
                            val activity = holder.activity as SettingsActivity
                            activity.runOnUiThread(
                                UiTask(8, activity, finalFileUri)
                            )
                        }
                    } else {
                        throw IOException("Failed to save APK file")
                    }
                } catch (e: Exception) {
                    // Every failure becomes a toast, and a null message falls back to Download
                    // failed. Whatever the outcome, the finally block then clears the downloading
                    // flag, so a later download can start.
                    val holder = manager.activityRef
                    if (holder != null) {
                        val message = e.message ?: "Download failed"
                        val activity = holder.activity as SettingsActivity
                        activity.runOnUiThread(
                            ErrorToastRunnable(activity, message, 1)
                        )
                    }
                } finally {
                    // Reset download flag
                    manager.downloading = false
                }
            }
        }
    }
}
