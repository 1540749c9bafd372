package app.voice

import org.json.JSONObject

/**
 * Broadcasts the current talking state of the channel to the other room participants.
 */
internal suspend fun ChannelStatusPublisher(activity: com.obvovan.mobile.radio.cemara.MainActivity, talkingValue: Long) {
    try {
        val statusData = JSONObject()
        statusData.put("type", "channel_status")
        statusData.put("isSomeoneTalking", activity.isSomeoneTalking.get())
        statusData.put("currentSpeaker", activity.currentSpeakerName)
        statusData.put("timestamp", talkingValue)
        statusData.put("from", activity.username)
        activity.room.localParticipant.publishData(statusData.toString().toByteArray(Charsets.UTF_8))
    } catch (e: Exception) {
        // silent
    }
}
