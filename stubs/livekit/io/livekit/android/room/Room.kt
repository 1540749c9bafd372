// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** A room on the room server: its participants, and the events of what they do. */
class Room(val context: Context) {
    /**
     * Only CONNECTING, CONNECTED and DISCONNECTED are ever set in this stub: a lost connection
     * goes straight to DISCONNECTED, unlike the SDK, which first tries to reconnect while in
     * RECONNECTING.
     */
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile var state: State = State.DISCONNECTED
        private set
    val events = RoomEvents()
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: MutableMap<String, RemoteParticipant> = ConcurrentHashMap()

    private val client = OkHttpClient()
    private var socket: WebSocket? = null

    /** Joins the room that the token names; throws when the server refuses or doesn't answer. */
    suspend fun connect(url: String, token: String) {
        val done = CompletableDeferred<Unit>()
        state = State.CONNECTING
        socket = client.newWebSocket(Request.Builder().url("$url/rtc?access_token=$token").build(), Listener(done))
        try {
            withTimeout(10_000) { done.await() }
        } catch (e: Exception) {
            socket?.cancel()
            state = State.DISCONNECTED
            throw e
        }
    }

    fun disconnect() {
        socket?.close(1000, "bye")
        socket = null
        remoteParticipants.clear()
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED
            events.emit(RoomEvent.Disconnected(this, null))
        }
    }

    internal fun send(json: JSONObject) {
        check(socket?.send(json.toString()) == true) { "Room is not connected" }
    }

    private fun remote(identity: String) = remoteParticipants.getOrPut(identity) { RemoteParticipant(identity) }

    /** Listens to one connection; a replaced connection's end no longer touches the room. */
    private inner class Listener(private val joined: CompletableDeferred<Unit>) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when (msg.getString("type")) {
                "joined" -> {
                    localParticipant.identity = msg.getString("identity")
                    val others = msg.getJSONArray("participants")
                    for (i in 0 until others.length()) {
                        val o = others.getJSONObject(i)
                        remote(o.getString("identity")).isMicrophoneEnabled = o.optBoolean("mic")
                    }
                    state = State.CONNECTED
                    joined.complete(Unit)
                }
                "error" -> joined.completeExceptionally(IllegalStateException(msg.optString("error")))
                "participant_joined" -> events.emit(RoomEvent.ParticipantConnected(this@Room, remote(msg.getString("identity"))))
                "participant_left" -> remoteParticipants.remove(msg.getString("identity"))?.let {
                    events.emit(RoomEvent.ParticipantDisconnected(this@Room, it))
                }
                "mic" -> {
                    val p = remote(msg.getString("identity"))
                    p.isMicrophoneEnabled = msg.getBoolean("enabled")
                    val publication = Track(Track.Kind.AUDIO)
                    events.emit(if (p.isMicrophoneEnabled) RoomEvent.TrackUnmuted(this@Room, p, publication) else RoomEvent.TrackMuted(this@Room, p, publication))
                }
                "data" -> events.emit(RoomEvent.DataReceived(this@Room, Base64.decode(msg.getString("payload"), Base64.NO_WRAP), remoteParticipants[msg.optString("from")]))
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket, t)

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket, null)

        private fun closed(webSocket: WebSocket, error: Throwable?) {
            joined.completeExceptionally(error ?: IllegalStateException("closed"))
            if (webSocket == socket && state == State.CONNECTED) {
                socket = null
                remoteParticipants.clear()
                state = State.DISCONNECTED
                events.emit(RoomEvent.Disconnected(this@Room, error))
            }
        }
    }
}
