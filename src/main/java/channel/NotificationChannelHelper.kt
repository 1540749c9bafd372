/*
 * Keeps one name shared by all callers, which prepareChannel resets and createChannel reads. The
 * configure methods change the channel object they are passed: a description, no badge, no sound
 * and no vibration.
 */
package channel

import android.app.NotificationChannel
import android.app.NotificationManager

/** Makes PTTService's quiet notification channel, "ptt_service_channel". */
object NotificationChannelHelper {
    private var name = "PTT Service"

    fun prepareChannel() {
        name = "PTT Service"
    }

    fun createChannel(): NotificationChannel =
        NotificationChannel("ptt_service_channel", name, NotificationManager.IMPORTANCE_LOW)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = "Notifikasi PTT berjalan di background"
    }

    fun configureChannelDisplay(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun configureChannelAlerts(channel: NotificationChannel) {
        // Passing null as the sound makes the channel silent.
        channel.setSound(null, null)
        channel.enableVibration(false)
    }
}
