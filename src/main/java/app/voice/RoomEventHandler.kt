/*
 * Turns LiveKit room events into the activity's push-to-talk state: who is online, who is talking,
 * who holds the channel, and whether this user is kicked. Each emitted value is cast to RoomEvent
 * and dispatched on its subtype, and all of the state lives on MainActivity. Data messages are
 * JSON objects whose type field selects status sync, status requests, kicks or roger beeps, and
 * whose timestamp also drives a counter of late messages.
 */
package app.voice

import androidx.lifecycle.lifecycleScope
import com.obvovan.mobile.radio.cemara.MainActivity
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RoomEventHandler(
    private val activity: MainActivity
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any value that is not a RoomEvent makes this cast throw ClassCastException.
        val event = value as RoomEvent
        when {
            event is RoomEvent.ParticipantConnected -> {
                val participant = event.participant
                val identity = participant.identity ?: "Unknown"
                // Joins from this user and from identities already listed are ignored, and every
                // participant without an identity falls into one shared "Unknown" entry.
                if (identity != activity.username && !activity.onlineUsers.contains(identity)) {
                    activity.onlineUsers.add(identity)
                    val avatarLoader = activity.avatarManager
                    avatarLoader.prefetchAvatar(identity, false)
                    avatarLoader.loadAvatar(identity, AvatarResultCallback(activity, identity, 0))
                    // The role lookup runs in its own lifecycleScope coroutine, so emit does not
                    // wait for it.
                    activity.lifecycleScope.launch {
                        userRoleFetcher(identity, activity)
                    }
                    activity.runOnUiThread(NoOpRunnable())
                }
            }
            event is RoomEvent.ParticipantDisconnected -> {
                val identity = event.participant.identity ?: "Unknown"
                activity.onlineUsers.remove(identity)
                // A departing speaker is stopped first. If they also held the channel, both
                // channel and PTT are force-released so the channel is not left held by someone
                // who has gone.
                if (activity.speakingParticipants.containsKey(identity)) {
                    activity.someoneStoppedTalking(identity)
                }
                if (activity.currentSpeakerName == identity && identity != activity.username) {
                    activity.forceReleaseChannel()
                    activity.forceReleasePtt()
                }
                activity.runOnUiThread(NoOpRunnable())
            }
            event is RoomEvent.TrackSubscribed -> {
                val kind = event.track.kind
                if (kind == Track.Kind.AUDIO) {
                    val participant = event.participant
                    val identity = participant.identity ?: ""
                    // A new audio track from a remote participant whose microphone is on counts as
                    // that participant starting to talk. Here a missing identity becomes empty, so
                    // participants without an identity are skipped.
                    if (participant.isMicrophoneEnabled && identity != activity.username && identity.isNotEmpty()) {
                        if (System.currentTimeMillis() - activity.joinTime < 3000) {
                            activity.someoneStartedTalking(identity)
                        } else {
                            activity.someoneStartedTalking(identity)
                        }
                    }
                }
            }
            event is RoomEvent.TrackUnmuted -> {
                val identity = event.participant.identity ?: "Unknown"
                // A call that isTrackEventSpam judges as spam, tagged "unmuted" or "muted", drops
                // the event.
                if (identity != activity.username && identity.isNotEmpty() && !activity.isTrackEventSpam(identity, "unmuted")) {
                    activity.someoneStartedTalking(identity)
                }
            }
            event is RoomEvent.TrackMuted -> {
                val identity = event.participant.identity ?: "Unknown"
                if (identity != activity.username && identity.isNotEmpty() && !activity.isTrackEventSpam(identity, "muted")) {
                    // The channel holder goes through executeStopTalking, and any other speaker
                    // through someoneStoppedTalking.
                    if (activity.currentSpeakerName == identity) {
                        activity.executeStopTalking(identity)
                    } else {
                        activity.someoneStoppedTalking(identity)
                    }
                }
            }
            event is RoomEvent.DataReceived -> {
                try {
                    // A message without a type field reads as an empty type and matches no branch
                    // below.
                    val jsonObject = JSONObject(String(event.data, Charsets.UTF_8))
                    val type = jsonObject.optString("type")
                    val from = jsonObject.optString("from", "")
                    when (type) {
                        "channel_status" -> {
                            // Our own status broadcast: nothing else in this message is handled
                            if (from == activity.username) return
                            val isTalking = jsonObject.optBoolean("isSomeoneTalking")
                            val talker = jsonObject.optString("currentSpeaker", "")
                            val timestamp = jsonObject.optLong("timestamp", 0L)

                            // Only a status newer than the last local state change is applied. A
                            // missing timestamp reads as 0, so it never beats a non-negative
                            // lastStateChangeTime.
                            if (timestamp > activity.lastStateChangeTime.get()) {
                                if (isTalking && talker.isNotEmpty() && talker != activity.username) {
                                    if (!activity.onlineUsers.contains(talker)) activity.onlineUsers.add(talker)
                                    activity.someoneStartedTalking(talker)
                                } else if (!isTalking && talker.isEmpty()) {
                                    if (activity.isSomeoneTalking.get() && activity.currentSpeakerName != activity.username) {
                                        activity.forceReleaseChannel()
                                    }
                                }
                            }
                        }
                        "request_status" -> {
                            if (from != activity.username) activity.broadcastChannelStatus()
                        }
                        "kick_user" -> {
                            val target = jsonObject.optString("targetUser", "")
                            // Only the server (no sending participant) or an admin participant may kick
                            val sender = event.participant?.identity
                            // A sender whose role is not in userRoleCache reads as null there and
                            // is not treated as admin, so that sender's kick is ignored.
                            if (target == activity.username && (sender == null || activity.userRoleCache[sender] == "admin")) {
                                activity.handleKickedByAdmin()
                            }
                        }
                    }

                    // A message has one type, so only roger_beep messages enter here; isPTTDown
                    // defaults to true when absent.
                    if (type == "roger_beep") {
                        val styleName = jsonObject.optString("style", "")
                        val isDown = jsonObject.optBoolean("isPTTDown", true)
                        if (from != activity.username && from.isNotEmpty()) {
                            try {
                                // An unknown style name makes valueOf throw
                                // IllegalArgumentException, and the fallback DelayedSpeakerUpdate
                                // then plays the default PTT down or up beep and updates the
                                // speaker state.
                                val style = RogerBeepType.valueOf(styleName)
                                activity.runOnUiThread(RogerBeepRunnable(isDown, activity, style, from))
                            } catch (e: Exception) {
                                activity.runOnUiThread(DelayedSpeakerUpdate(activity, from, isDown))
                            }
                        }
                    }

                    // Repeatedly late messages mean an unstable link; release a remote speaker's hold on the channel
                    val currentTimestamp = System.currentTimeMillis()
                    // Every message type with a timestamp reaches this check except this user's
                    // own channel_status, which returned above. A non-numeric timestamp makes
                    // getLong throw into the outer catch.
                    if (jsonObject.has("timestamp")) {
                        // Example: a message stamped 6000 ms ago raises the count. The fourth late
                        // message with no on-time one in between makes it 4, which forces a
                        // release if a remote user holds the channel and then resets the count. An
                        // on-time message also resets it.
                        if (currentTimestamp - jsonObject.getLong("timestamp") > 5000L) {
                            activity.unstableConnectionCount++
                            if (activity.unstableConnectionCount > 3) {
                                if (activity.isSomeoneTalking.get() && activity.currentSpeakerName != activity.username) {
                                    activity.forceReleaseChannel()
                                    activity.forceReleasePtt()
                                    activity.releaseMicrophone()
                                }
                                activity.unstableConnectionCount = 0
                            }
                        } else {
                            activity.unstableConnectionCount = 0
                        }
                    }
                } catch (e: Exception) {
                }
            }
            event is RoomEvent.Disconnected -> {
                // Any disconnect clears all speaking state and per-identity track-event tracking,
                // so no speaker stays marked after the link drops.
                activity.isSomeoneTalking.set(false)
                activity.currentSpeakerName = ""
                activity.speakingParticipants.clear()
                activity.lastTrackEventTime.clear()
                activity.trackEventCount.clear()
                activity.updatePTTServiceNotification()
                activity.forceReleaseChannel()
                // A manual disconnect stops here. Only an unexpected drop disables the PTT button,
                // sets the status text and stops the ping callback.
                if (!activity.isManualDisconnect) {
                    activity.btnPtt.isEnabled = false
                    activity.txtStatus.text = "❌ Terputus"
                    activity.mainHandler.removeCallbacks(activity.pingRunnable)
                    activity.isMicActive = false
                    activity.isSomeoneTalking.set(false)
                }
            }
        }
    }
}
