/*
 * Runs a foreground service that keeps one ongoing notification showing the current channel name.
 * onCreate registers the notification channel on API 26+ and then goes to the foreground. Name
 * updates arrive either as start intents or through updateNotificationDirect. Both paths rebuild
 * the whole notification from currentChannelName and post it again under the same id. The
 * notification is cancelled when the service is destroyed or its task is swiped away.
 */
package com.obvovan.mobile.radio.cemara

import channel.NotificationChannelHelper
import notification.NotificationBuilder
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

class PTTService : Service() {
    
    companion object {
        const val ACTION_UPDATE_NOTIFICATION = "io.livekit.android.sample.basic.UPDATE_NOTIFICATION"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        /**
         * startForeground, notify and cancel all use this id, so each update replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "ptt_service_channel"
        
        private var instance: PTTService? = null
    }
    
    /**
     * The initial value also acts as a marker: while the name still equals it, createNotification
     * uses the generic title.
     */
    private var currentChannelName = "Menunggu..."
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
        startForegroundService()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle update notification action
        if (intent != null && (intent.action == ACTION_UPDATE_NOTIFICATION || intent.hasExtra(EXTRA_CHANNEL_NAME))) {
            val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME)
            if (!channelName.isNullOrEmpty()) {
                currentChannelName = channelName
            }
            updateNotification()
        }
        
        // START_STICKY asks the system to recreate the service after the process is killed.
        return START_STICKY
    }
    
    override fun onDestroy() {
        instance = null
        removeNotification()
        super.onDestroy()
    }
    
    private fun startForegroundService() {
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
    }
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older releases post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepareChannel()
            val channel: NotificationChannel = NotificationChannelHelper.createChannel()
            NotificationChannelHelper.configureChannel(channel)
            NotificationChannelHelper.configureChannelDisplay(channel)
            NotificationChannelHelper.configureChannelAlerts(channel)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    private fun createNotification(): Notification {
        // Create intent to open app when notification is tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild reuses the same PendingIntent.
        // FLAG_IMMUTABLE is added from API 23, and API 31+ rejects a PendingIntent that has no
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        
        // Build notification
        val title = if (currentChannelName != "Menunggu..." && currentChannelName.isNotEmpty()) {
            "\uD83C\uDFA4 PTT - $currentChannelName"
        } else {
            "\uD83C\uDFA4 PTT Active"
        }
        
        val subtitle = "PTT berjalan di background"
        
        // Title and text are capped at 5120 characters
        val builder = NotificationBuilder(this, CHANNEL_ID)
        // The title falls back to the generic text while the name is still the initial marker or
        // is empty. Text longer than 5120 characters is cut, so a 6000-character title keeps only
        // its first 5120.
        builder.contentTitle = if (title.length > 5120) title.subSequence(0, 5120) else title
        builder.contentText = if (subtitle.length > 5120) subtitle.subSequence(0, 5120) else subtitle
        val notification = builder.notification
        notification.icon = android.R.drawable.presence_online
        builder.contentIntent = pendingIntent
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the service
        // runs.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        // Low priority
        builder.priority = Notification.PRIORITY_LOW
        builder.silent = true
        return builder.build()
    }
    
    private fun updateNotification() {
        val notification = createNotification()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notify with an id that is already showing replaces that notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    private fun removeNotification() {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Failures while cancelling are swallowed, so onDestroy always reaches
            // super.onDestroy.
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // Ignore
        }
    }
    
    /**
     * Leaves the foreground state, removing its notification, and then stops. Any exception is
     * swallowed, so the caller never sees a failure.
     */
    fun stopServiceAndRemoveNotification() {
        try {
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            // Ignore
        }
    }
    
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Remove notification when task is removed (swipe away)
        removeNotification()
        // stopSelf leads to onDestroy, which cancels the same id again, and cancelling an id that
        // is already gone does nothing.
        stopSelf()
    }
    
    /**
     * Does the same update as the start-intent path, for callers that hold the service object. An
     * empty name keeps the current one.
     */
    fun updateNotificationDirect(channelName: String) {
        if (channelName.isNotEmpty()) {
            currentChannelName = channelName
        }
        updateNotification()
    }
}
