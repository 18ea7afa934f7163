/*
 * Runs one two-way voice session over a realtime WebSocket. start opens the socket, and onOpen
 * sends a language instruction plus a session.update that sets 24 kHz PCM both ways. The first
 * session.updated then starts the player, the recorder and a per-second countdown. The recorder
 * thread streams 20 ms chunks to the server and feeds them to MicrophoneInterruption, whose
 * actions duck, restore or cut the assistant. Server audio deltas are stamped in
 * VoicePlaybackTimeline and written by a single playback thread. The timeline's generation and the
 * lock on it let an interruption drop queued audio and send truncations. Every end path goes
 * through finishSession, which runs once.
 */
package life.mykey.divinepath.voice

import android.media.AudioAttributes
import org.json.JSONObject
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileVoiceSession
import life.mykey.divinepath.network.RealtimeUsageMetrics
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray

/** Playback attributes for realtime speech on Android's media stream. */
internal fun voicePlaybackAttributes(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

/**
 * True only for final transcript events under either event name whose transcript contains one of
 * the three phrases, ignoring case. Curly apostrophes are straightened first, so a transcript
 * written with ’ still matches the phrases' straight apostrophe.
 */
internal fun mentionsLaunchList(event: JSONObject): Boolean {
    if (event.optString("type") != "response.output_audio_transcript.done" &&
        event.optString("type") != "response.audio_transcript.done") return false
    val transcript = event.optString("transcript").replace('’', '\'')
    return listOf(
        "liste de lancement d'Élévation",
        "Elevation launch list",
        "lista de lanzamiento de Elevación",
    ).any { transcript.contains(it, ignoreCase = true) }
}

/**
 * One instance runs one session: after finishSession the executors are shut down and stopped stays
 * set, so each session needs a new client. The default socket factory pings every 15 s. When
 * readReport is null or throws, report lookups answer with found=false.
 */
internal class RealtimeVoiceClient(
    context: Context,
    private val session: MobileVoiceSession,
    private val listener: Listener,
    private val socketFactory: WebSocket.Factory =
        OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .build(),
    private val language: AppLanguage,
    private val readReport: ((JSONObject) -> JSONObject?)? = null,
) {
    /**
     * Callbacks arrive on the caller's, socket, recorder, playback or timer thread; this class
     * does not switch them to the main thread.
     */
    interface Listener {
        fun onStateChanged(state: RealtimeVoiceState)
        fun onSecondsChanged(elapsed: Int, remaining: Int)
        fun onOutputLevel(level: Float)
        fun onError(message: String)
        fun onFinished(durationSeconds: Int, metrics: RealtimeUsageMetrics, connected: Boolean)
        fun onLaunchListMentioned()
    }

    private val appContext = context.applicationContext
    /**
     * 24 kHz mono 16-bit PCM in both directions, so one second is 48,000 bytes; the same rate goes
     * into session.update.
     */
    private val sampleRate = 24_000
    /**
     * Set once by finishSession; every thread checks it before touching audio, the socket or the
     * listener.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Set by the first session.updated; it decides whether a nonzero duration is reported and
     * whether onFinished reports a real connection.
     */
    private val connected = AtomicBoolean(false)
    private val recordExecutor = Executors.newSingleThreadExecutor()
    private val playback = VoicePlaybackTimeline(sampleRate)
    private val micInterruption = MicrophoneInterruption()
    private val silentWaitCalls = SilentWaitCalls()
    /**
     * Response ids whose remaining events are dropped because the member spoke over them or they
     * were cut.
     */
    private val suppressedTurns = ConcurrentHashMap.newKeySet<String>()
    /**
     * Event ids of our own response.cancel requests, so the server's "not active" error for them
     * is ignored instead of ending the session.
     */
    private val pendingCancels = ConcurrentHashMap.newKeySet<String>()
    private val reportTurn = VoiceReportTurn()
    private val lookupExecutor = Executors.newSingleThreadExecutor()
    private val timerExecutor = Executors.newSingleThreadScheduledExecutor()
    private val usage = RealtimeUsageAccumulator(session.model)
    private var webSocket: WebSocket? = null
    private var recorder: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var player: AudioTrack? = null
    private var timer: ScheduledFuture<*>? = null
    private var startedAt = 0L
    /**
     * True between the server's speech_started and speech_stopped events.
     */
    private var memberSpeaking = false

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Nothing is sent after the session has ended, even if the socket opens late.
            if (stopped.get()) return
            // Tell the model which language the member picked in the app.
            val appLanguage = when (language) {
                AppLanguage.FR -> "French"
                AppLanguage.EN -> "English"
                AppLanguage.ES -> "Spanish"
            }
            val languageSetup = JSONObject()
                .put("type", "conversation.item.create")
                .put(
                    "item",
                    JSONObject()
                        .put("type", "message")
                        .put("role", "system")
                        .put(
                            "content",
                            JSONArray().put(
                                JSONObject()
                                    .put("type", "input_text")
                                    .put(
                                        "text",
                                        "The client selected $appLanguage in the app. Use $appLanguage " +
                                            "for your first spoken words, including any greeting. The " +
                                            "language of the report or chat history does not change this " +
                                            "choice. Follow the client's language choice during the " +
                                            "conversation. In every language, use a gentle, warm, " +
                                            "reassuring conversational voice. Let phrases breathe with " +
                                            "short natural pauses and varied intonation. Avoid exaggerated " +
                                            "breaths, theatrical delivery and spoken stage directions. Give " +
                                            "the person room to finish.",
                                    ),
                            ),
                        ),
                )
                .toString()
            // The language instruction goes before session.update; if it cannot be queued, the
            // session fails.
            if (!webSocket.send(languageSetup)) {
                fail("Voice setup failed")
                return
            }
            val update = JSONObject()
                .put("type", "session.update")
                .put(
                    "session",
                    JSONObject()
                        .put("type", "realtime")
                        .put(
                            "audio",
                            JSONObject()
                                .put(
                                    "input",
                                    JSONObject().put(
                                        "format",
                                        JSONObject().put("type", "audio/pcm").put("rate", sampleRate),
                                    ),
                                )
                                .put(
                                    "output",
                                    JSONObject().put(
                                        "format",
                                        JSONObject().put("type", "audio/pcm").put("rate", sampleRate),
                                    ),
                                ),
                        ),
                ).toString()
            // Recording and playback wait for the server's session.updated reply to this message.
            webSocket.send(update)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (stopped.get()) return
            // Frames that are not valid JSON are dropped silently.
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            // Sends return false once stopped, so late lookups or acknowledgements are not sent.
            val send = { message: JSONObject -> !stopped.get() && webSocket.send(message.toString()) }
            val type = event.optString("type")
            val response = event.optJSONObject("response")
            // Taken from the nested response when present, otherwise from the top-level
            // response_id; blank when neither exists.
            val responseId = response?.optString("id") ?: event.optString("response_id")
            // Usage is summed before any filtering, so cancelled and suppressed responses still
            // count.
            usage.collect(event)
            // A response that starts while the member is still talking is cancelled at once; add
            // makes this happen only once per id.
            if (type == "response.created" && memberSpeaking && responseId.isNotBlank()) {
                if (suppressedTurns.add(responseId)) {
                    val eventId = "cut_${UUID.randomUUID()}"
                    pendingCancels.add(eventId)
                    send(
                        JSONObject()
                            .put("type", "response.cancel")
                            .put("response_id", responseId)
                            .put("event_id", eventId),
                    )
                }
                return
            }
            // Every later response event of a suppressed turn is dropped, including its audio
            // deltas, tool calls and done event, so none of them reach playback or the report
            // turn.
            if (type.startsWith("response.") &&
                (memberSpeaking || suppressedTurns.contains(responseId))
            ) {
                // Turns seen while the member talks are remembered, so their events stay dropped
                // after speech stops.
                if (memberSpeaking && responseId.isNotBlank()) suppressedTurns.add(responseId)
                return
            }
            // A non-null result is an acknowledgement to send. The report turn is reset before it goes
            // out.
            silentWaitCalls.acknowledge(event)?.let { acknowledgement ->
                reportTurn.start("")
                send(acknowledgement)
            }
            if (mentionsLaunchList(event)) {
                listener.onLaunchListMentioned()
            }
            when (type) {
                "session.updated" -> beginAudioOnce()
                "input_audio_buffer.speech_started" -> {
                    memberSpeaking = true
                    reportTurn.start("")
                    interruptPlayback(webSocket)
                }
                "input_audio_buffer.speech_stopped" -> {
                    memberSpeaking = false
                    listener.onStateChanged(RealtimeVoiceState.Thinking)
                }
                "response.created" -> {
                    reportTurn.start(response?.optString("id") ?: "")
                    synchronized(playback) {
                        playback.started(response?.optString("id") ?: "")
                    }
                    listener.onStateChanged(RealtimeVoiceState.Thinking)
                }
                "response.content_part.added" -> {
                    val part = event.optJSONObject("part")
                    if (part?.optString("type") in setOf("audio", "output_audio")) {
                        synchronized(playback) {
                            playback.audioStarted(event.optString("response_id"), audioPart(event))
                        }
                    }
                }
                "response.audio.delta", "response.output_audio.delta" -> play(event)
                "response.audio.done", "response.output_audio.done" -> {
                    synchronized(playback) { playback.audioFinished(audioPart(event)) }
                }
                "response.function_call_arguments.done" -> {
                    val sourceResponse = event.optString("response_id")
                    val callId = event.optString("call_id")
                    // Lookups run on lookupExecutor so the socket thread is not blocked;
                    // runCatching absorbs the rejection thrown once that executor is shut down.
                    if (event.optString("name") == "read_member_report") {
                        // A call the report turn does not accept is ignored, and this return
                        // leaves onMessage.
                        if (!reportTurn.accept(sourceResponse, callId)) return
                        val argumentsText = event.optString("arguments")
                        runCatching {
                            lookupExecutor.execute {
                                val result = runCatching { readReport?.invoke(JSONObject(argumentsText)) }
                                    .getOrNull() ?: JSONObject().put("found", false)
                                reportTurn.result(sourceResponse, callId, result, send)
                            }
                        }
                    }
                }
                "response.done", "response.cancelled" -> {
                    reportTurn.done(responseId, response?.optString("status").orEmpty(), send)
                    playbackExecutor.execute {
                        if (!stopped.get()) {
                            listener.onOutputLevel(0f)
                            listener.onStateChanged(RealtimeVoiceState.Listening)
                        }
                    }
                }
                "error" -> {
                    val error = event.optJSONObject("error")
                    // This error for a cancel we sent means the response had already ended, so it
                    // is expected and ignored. Any other error ends the session with its message.
                    if (error?.optString("code") == "response_cancel_not_active" &&
                        pendingCancels.remove(error.optString("event_id"))
                    ) {
                        return
                    }
                    fail(error?.optString("message").orEmpty())
                }
            }
        }

        // Transport failures and server closes end a running session as an error; after stop they
        // are ignored.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!stopped.get()) fail(t.message.orEmpty())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!stopped.get()) fail(reason)
        }
    }

    /**
     * Throws IllegalStateException without RECORD_AUDIO permission, before any callback. It only
     * opens the socket, and audio starts later from session.updated.
     */
    fun start() {
        check(
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        ) { "Microphone permission is required" }
        listener.onStateChanged(RealtimeVoiceState.Connecting)
        // The model name is URL-encoded into the query string, and the session token goes in a
        // bearer header.
        val encodedModel = URLEncoder.encode(session.model, StandardCharsets.UTF_8.name())
        val request = Request.Builder()
            .url("wss://api.openai.com/v1/realtime?model=$encodedModel")
            .header("Authorization", "Bearer ${session.realtimeToken}")
            .build()
        webSocket = socketFactory.newWebSocket(request, socketListener)
    }

    /**
     * Ends normally; onFinished reports a connection only if audio had begun.
     */
    fun stop() {
        finishSession(notifyConnectionEnd = true, finalState = RealtimeVoiceState.Finished)
    }

    /**
     * Ends with the Error state and never reports a connection, even if one was made.
     */
    fun cancelBeforeConnection() {
        finishSession(notifyConnectionEnd = false, finalState = RealtimeVoiceState.Error)
    }

    private fun beginAudioOnce() {
        // compareAndSet lets only the first session.updated start audio, so a repeated update
        // cannot add a second recorder, player or timer.
        if (!connected.compareAndSet(false, true) || stopped.get()) return
        startedAt = SystemClock.elapsedRealtime()
        listener.onStateChanged(RealtimeVoiceState.Listening)
        // The player starts before the recorder because microphone analysis returns early while
        // the player is null.
        startPlayer()
        startRecorder()
        // Ticks at once and then every second. When remaining reaches 0, the timer thread itself
        // ends the session. Example: with a 600 s limit, the tick at which elapsed rounds up to
        // 600 finishes it.
        timer = timerExecutor.scheduleAtFixedRate({
            if (stopped.get()) return@scheduleAtFixedRate
            val elapsed = elapsedSeconds()
            val remaining = (session.maximumSeconds - elapsed).coerceAtLeast(0)
            listener.onSecondsChanged(elapsed, remaining)
            if (remaining <= 0) finishSession(notifyConnectionEnd = true, finalState = RealtimeVoiceState.Finished)
        }, 0, 1, TimeUnit.SECONDS)
    }

    private fun startRecorder() {
        val min = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (min <= 0) {
            fail("Audio input is unavailable")
            return
        }
        // At least 4,800 bytes, which is 100 ms of 16-bit mono at 24 kHz.
        val bufferSize = maxOf(min, sampleRate / 5)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
        )
        // A failed AudioRecord is released here because recorder was never assigned, so
        // finishSession would not see it.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            fail("Audio input could not start")
            return
        }
        recorder = audioRecord
        // Echo cancellation is optional; any failure to create or enable it is ignored.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = runCatching { AcousticEchoCanceler.create(audioRecord.audioSessionId) }.getOrNull()
            runCatching { echoCanceler?.enabled = true }
        }
        audioRecord.startRecording()
        recordExecutor.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            // 960 bytes are 480 frames, so each read carries 20 ms of audio.
            val bytes = ByteArray(960)
            while (!stopped.get()) {
                val read = audioRecord.read(bytes, 0, bytes.size)
                if (read > 0) {
                    // Each chunk goes to the server as base64 first, and only then to interruption
                    // detection on this same thread.
                    val encoded = Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP)
                    val socket = webSocket
                    socket?.send(
                        JSONObject()
                            .put("type", "input_audio_buffer.append")
                            .put("audio", encoded)
                            .toString(),
                    )
                    observeMicrophone(bytes, read)
                } else if (read < 0 && !stopped.get()) {
                    fail("Microphone input was interrupted")
                    break
                }
            }
        }
    }

    private fun startPlayer() {
        val min = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Without a valid buffer size the player stays null, so deltas are dropped and
        // interruption detection is skipped.
        if (min <= 0) return
        // The buffer is at least 9,600 bytes, or 200 ms. The track starts playing at once in
        // streaming mode and waits for writes.
        player = AudioTrack.Builder()
            .setAudioAttributes(voicePlaybackAttributes())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(min, sampleRate * 2 / 5))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    }

    /**
     * Runs on the recorder thread while holding the playback lock, so the player and timeline
     * cannot change or be released mid-check.
     */
    internal fun observeMicrophone(bytes: ByteArray, count: Int) {
        synchronized(playback) {
            val player = this.player ?: return
            val socket = webSocket ?: return
            if (stopped.get()) return
            // The head position is an int frame counter; masking reads it as unsigned so values
            // past 2^31 stay positive.
            val headPosition = player.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
            // Non-null only while frames appended for the current response are still ahead of the
            // head.
            val audibleTurn = playback.audibleResponse(headPosition)
            when (micInterruption.observe(bytes, count, audibleTurn != null)) {
                // LOWER ducks the assistant to 8% volume while the detector decides, and RESTORE
                // returns it to full.
                MicrophoneInterruption.Action.LOWER -> player.setVolume(0.08f)
                MicrophoneInterruption.Action.RESTORE -> player.setVolume(1f)
                MicrophoneInterruption.Action.CUT -> {
                    // CUT marks the heard response suppressed, ends its report turn, truncates the
                    // audio and asks the server to cancel it. Nothing happens if no response is
                    // audible.
                    audibleTurn?.let {
                        suppressedTurns.add(it)
                        reportTurn.interruptIfCurrent(it)
                        interruptPlayback(socket)
                        val eventId = "cut_${UUID.randomUUID()}"
                        pendingCancels.add(eventId)
                        socket.send(
                            JSONObject()
                                .put("type", "response.cancel")
                                .put("response_id", it)
                                .put("event_id", eventId)
                                .toString(),
                        )
                    }
                }
                MicrophoneInterruption.Action.NONE -> Unit
            }
        }
    }

    /**
     * Stops assistant audio immediately and tells the server how much was heard. Under the
     * playback lock it pauses the track, reads the head and lets the timeline bump its generation
     * and compute cuts. It then clears queued write tasks and flushes the track, then resumes it
     * at full volume for the next response. Listener calls and socket sends happen after the lock
     * is released.
     */
    private fun interruptPlayback(socket: WebSocket) {
        val playedParts: List<VoicePlaybackTimeline.Cut>
        synchronized(playback) {
            val current = player ?: return
            if (stopped.get()) return
            current.pause()
            val headPosition = current.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
            // The new generation makes any write loop already running stop before its next chunk.
            playedParts = playback.interrupt(headPosition)
            // Drop already-decoded audio so it cannot start after the member.
            playbackExecutor.queue.clear()
            current.flush()
            micInterruption.reset()
            current.setVolume(1f)
            current.play()
        }
        listener.onOutputLevel(0f)
        listener.onStateChanged(RealtimeVoiceState.Listening)
        // One truncate per unfinished part, so the server's conversation keeps only the audio the
        // member heard. Example: 1,000 ms heard gives audio_end_ms 1000.
        for ((part, playedMs) in playedParts) {
            socket.send(
                JSONObject()
                    .put("type", "conversation.item.truncate")
                    .put("item_id", part.itemId)
                    .put("content_index", part.contentIndex)
                    .put("audio_end_ms", playedMs)
                    .toString(),
            )
        }
    }

    /**
     * One thread with an unbounded queue keeps chunks in arrival order. A ThreadPoolExecutor is
     * used so interruptPlayback can reach and clear its queue.
     */
    private val playbackExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>(),
    )

    /**
     * Missing fields become an empty item id and index 0.
     */
    private fun audioPart(event: JSONObject): VoicePlaybackTimeline.Part =
        VoicePlaybackTimeline.Part(
            itemId = event.optString("item_id"),
            contentIndex = event.optInt("content_index"),
        )

    private fun play(event: JSONObject) {
        val encoded = event.optString("delta")
        // Blank or undecodable deltas are skipped.
        if (encoded.isBlank()) return
        val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: return
        val part = audioPart(event)
        val responseId = event.optString("response_id")
        // Appending and reading the generation under one lock ties this delta to the generation it
        // was queued in. Append refuses interrupted responses and deltas shorter than one frame.
        val generation = synchronized(playback) {
            if (!playback.append(responseId, part, bytes.size / 2)) return
            playback.generation
        }
        playbackExecutor.execute {
            val current = player ?: return@execute
            if (stopped.get()) return@execute
            listener.onStateChanged(RealtimeVoiceState.Speaking)
            var offset = 0
            // Writes in chunks of up to 4,800 bytes (100 ms); an odd trailing byte is never
            // written.
            while (!stopped.get() && offset + 1 < bytes.size) {
                val requested = minOf(sampleRate / 5, bytes.size - offset)
                // Clearing the low bit keeps each chunk a whole number of 16-bit samples.
                val length = requested and 1.inv()
                var peak = 0
                // The peak is taken from every eighth sample, read as little-endian signed 16-bit.
                for (index in offset until offset + length step 16) {
                    val sample = (bytes[index + 1].toInt() shl 8) or (bytes[index].toInt() and 0xff)
                    peak = maxOf(peak, abs(sample))
                }
                val written = synchronized(playback) {
                    // Re-checked per chunk under the lock, so an interruption between chunks ends
                    // this task.
                    if (generation != playback.generation || stopped.get()) return@execute
                    current.write(bytes, offset, length, AudioTrack.WRITE_NON_BLOCKING)
                }
                // A negative result is an AudioTrack error, and the rest of this delta is dropped.
                if (written < 0) return@execute
                if (written == 0) {
                    // Buffer full: wait 5 ms and retry the same offset.
                    SystemClock.sleep(5)
                } else {
                    // The level is scaled so a peak of 16,384 or more gives 1.0, and 8,192 gives
                    // 0.5.
                    listener.onOutputLevel((peak / 16384f).coerceAtMost(1f))
                }
                offset += written
            }
        }
    }

    /**
     * Reports Error and the message, or a default when it is blank, before teardown. A connection
     * end is reported only if audio had begun.
     */
    private fun fail(message: String) {
        if (stopped.get()) return
        listener.onStateChanged(RealtimeVoiceState.Error)
        listener.onError(message.ifBlank { "Voice connection interrupted" })
        finishSession(notifyConnectionEnd = connected.get(), finalState = RealtimeVoiceState.Error)
    }

    private fun finishSession(notifyConnectionEnd: Boolean, finalState: RealtimeVoiceState) {
        // Idempotent across threads: only the first caller tears down, and later calls return.
        if (!stopped.compareAndSet(false, true)) return
        timer?.cancel(false)
        runCatching { recorder?.stop() }
        runCatching { echoCanceler?.release() }
        echoCanceler = null
        recorder?.release()
        recorder = null
        // The player is released under the playback lock. play and observeMicrophone check player
        // and stopped under the same lock, so they never write to a released track.
        synchronized(playback) {
            runCatching { player?.pause() }
            runCatching { player?.flush() }
            player?.release()
            player = null
        }
        // Closes with the normal-closure code 1000.
        webSocket?.close(1000, "client_finished")
        webSocket = null
        recordExecutor.shutdownNow()
        reportTurn.start("")
        lookupExecutor.shutdownNow()
        playbackExecutor.shutdownNow()
        timerExecutor.shutdownNow()
        // Duration is rounded up and kept within 1..maximumSeconds when audio had begun, else 0.
        // Example: 0.3 s gives 1, and 605 s with a 600 s limit gives 600.
        val seconds = if (connected.get()) elapsedSeconds().coerceIn(1, session.maximumSeconds) else 0
        listener.onStateChanged(finalState)
        listener.onFinished(seconds, usage.snapshot(), notifyConnectionEnd && connected.get())
    }

    /**
     * Rounds up to whole seconds, so 1,001 ms gives 2; returns 0 before audio began.
     */
    private fun elapsedSeconds(): Int {
        if (startedAt == 0L) return 0
        val ms = SystemClock.elapsedRealtime() - startedAt
        return ((ms + 999) / 1000).toInt()
    }
}
