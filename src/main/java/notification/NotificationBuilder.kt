package notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Collects a notification's fields; the icon and flags set on [notification] before build() are
 * kept in the built one.
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    var priority: Int = 0
    var silent: Boolean = false
    val notification = Notification()

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val built = Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setOnlyAlertOnce(silent)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }
}
