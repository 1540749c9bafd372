/*
 * Connects the activity's room and moves the activity into its connected state. A first connect
 * also starts the PTT service, wake lock and periodic checks, while every successful connect
 * resyncs channel state, mutes the mic, rebuilds the online list and updates the UI. On failure it
 * retries through connectToRoom after 3 seconds until the attempt limit or a manual disconnect
 * stops it.
 */
package app.voice

import android.content.Context
import android.os.PowerManager
import power.WakeLockHolder

class RoomConnector(
    private val activity: com.obvovan.mobile.radio.cemara.MainActivity,
    private val isReconnect: Boolean
) {

    suspend fun connect() {
        try {
            // The room server address is a setting (system property ptt.room.url) defaulting to the
            // production address.
            val serverUrl = System.getProperty("ptt.room.url", "ws://203.0.113.10:7880")
            activity.room.connect(serverUrl, activity.token)

            if (!isReconnect) {
                activity.startPTTService()
                val app = activity.applicationContext

                // The wake lock is created once and shared through WakeLockHolder; because it is
                // not reference counted, one release frees it however often it was acquired.
                if (WakeLockHolder.wakeLock == null) {
                    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val wl = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "PTT:WakeLock"
                    ).apply {
                        setReferenceCounted(false)
                    }
                    WakeLockHolder.wakeLock = wl
                }

                // It is acquired only when not already held, with a timeout of 10 * 60 * 1000 =
                // 600000 ms.
                WakeLockHolder.wakeLock!!
                    .takeIf { !it.isHeld }
                    ?.acquire(10 * 60 * 1000L)

                activity.startDeviceValidation()
                activity.startUIStateMonitor()
                activity.startAvatarUpdateChecker()
                activity.updatePTTServiceNotification()
            }

            activity.startChannelStatusSync()
            activity.fetchUserCityFromExistingEndpoint()

            kotlinx.coroutines.delay(500)

            activity.room.localParticipant.setMicrophoneEnabled(false)

            activity.isMicActive = false

            // The list is rebuilt from the room's remote participants. Participants without an
            // identity, the local username and duplicates are skipped.
            activity.onlineUsers.clear()
            for (p in activity.room.remoteParticipants.values) {
                val identity = p.identity ?: continue
                if (identity != activity.username && !activity.onlineUsers.contains(identity)) {
                    activity.onlineUsers.add(identity)
                }
            }

            activity.btnPtt.isEnabled = true
            activity.txtChannelInfo.text = " ${activity.selectedChannelName}"

            if (activity.userKota.isNotEmpty()) {
                activity.txtCityInfo.text = " ${activity.userKota}"
            } else {
                activity.txtCityInfo.text = ""
            }

            activity.txtStatus.text = "\u2705 Connected"
            // A successful connect resets the counter, so a later failure gets the full number of
            // retries again.
            activity.reconnectAttempts = 0
            activity.updateHalfDuplexStatus()
            activity.joinTime = System.currentTimeMillis()

            activity.fetchAllUsersRoles()
            activity.getUserRole()
            activity.loadAllAvatars()
            activity.startKickCheck()

            if (!isReconnect) {
                activity.mainHandler.post(activity.pingRunnable)
            }
        } catch (e: Exception) {
            activity.txtStatus.text = "\u274c Failed connect"
            // With a limit of 3, a first failure raises the counter from 0 to 1, shows 1/3, waits
            // 3000 ms and calls connectToRoom with the same isReconnect. Once the counter reaches
            // 3, this branch stops retrying.
            if (!activity.isManualDisconnect && activity.reconnectAttempts < activity.maxReconnectAttempts) {
                activity.reconnectAttempts++
                activity.txtStatus.text = "\ud83d\udd04 Reconnect attempt ${activity.reconnectAttempts}/${activity.maxReconnectAttempts}"
                kotlinx.coroutines.delay(3000)
                activity.connectToRoom(isReconnect = isReconnect)
            }
        }
    }
}
