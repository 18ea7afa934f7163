// Stand-in for the realtime voice service (wss://api.openai.com/v1/realtime, GA events) as the app's
// RealtimeVoiceClient speaks it: server VAD on the appended PCM, one read_member_report call on the
// first turn, and spoken answers (a tone plus transcript) computed from what was heard.
package life.mykey.divinepath.stubs

import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Imitates the realtime voice WebSocket service for tests: answer() accepts only a GET on
 * /v1/realtime with a model query, records the bearer token and model in a Record, and upgrades to
 * a Connection whose events all run on one thread. Unlike the real service, whose replies come
 * from a model, every reply here is computed rather than generated. The first finished utterance
 * always yields one read_member_report call. Later utterances and response.create yield a sine
 * tone and a fixed-template transcript.
 */
object RealtimeVoiceStandIn {
    private const val RATE = 24_000

    /** A chunk whose RMS reaches this counts as speech. */
    @Volatile var speechRms = 500.0
    /** Silence after speech that ends an utterance, in audio milliseconds. */
    @Volatile var silenceMs = 500
    /** Wall-clock pause between two 100 ms audio deltas of an answer. */
    @Volatile var paceMs = 50L
    /** Test hook: refuse every session key, as the service does an expired one. */
    @Volatile var refuseKeys = false

    class Record(val token: String, val model: String) {
        @Volatile var utterances = 0
        val heardSeconds = CopyOnWriteArrayList<Double>()
        val functionOutputs = CopyOnWriteArrayList<String>()
        /** Types of the events sent to the client, in order. */
        val sent = CopyOnWriteArrayList<String>()
        @Volatile var cancelled = 0
        @Volatile var closedCleanly = false; @Volatile var closeReason: String? = null
    }

    private val records = CopyOnWriteArrayList<Record>()
    val sessions: List<Record> get() = records.toList()
    fun reset() { records.clear(); refuseKeys = false }

    // One daemon thread handles every connection's events in order.
    private val loop = Executors.newSingleThreadScheduledExecutor { Thread(it, "realtime-stand-in").apply { isDaemon = true } }

    fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val model = url?.queryParameter("model")
        if (request.method != "GET" || url?.encodedPath != "/v1/realtime" || model.isNullOrBlank()) {
            return MockResponse().setResponseCode(404)
        }
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val record = Record(token, model).also { records += it }
        return MockResponse().withWebSocketUpgrade(Connection(record))
    }

    private class Answer(val id: String, val item: String, val pcm: ByteArray, val transcript: String, val heard: Double) {
        var sent = 0
    }

    /** State of one socket; touched only on [loop]. */
    private class Connection(val rec: Record) : WebSocketListener() {
        lateinit var ws: WebSocket
        var open = false
        var n = 0
        var speaking = false
        var audioMs = 0.0; var startMs = 0.0; var quietMs = 0.0; var voicedMs = 0.0; var energy = 0.0
        var itemId = ""
        var lastSeconds = 0.0; var lastRms = 0.0
        var textChars = 0; var reportChars = -1
        val calls = mutableSetOf<String>()
        var active: Answer? = null

        fun id(prefix: String) = "${prefix}_${++n}"

        fun send(type: String, body: JSONObject = JSONObject()) {
            rec.sent += type
            ws.send(body.put("type", type).put("event_id", id("event")).toString())
        }

        fun error(code: String, message: String, eventId: String = "") = send("error", JSONObject().put(
            "error", JSONObject().put("type", "invalid_request_error").put("code", code).put("message", message).put("event_id", eventId)))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            loop.execute {
                if (refuseKeys || !ReaderServiceStandIn.realtimeTokenValid(rec.token)) {
                    error("invalid_api_key", "Invalid or expired realtime token")
                    ws.close(1008, "invalid token")
                } else {
                    open = true
                    send("session.created", JSONObject().put("session", JSONObject().put("id", id("sess")).put("model", rec.model)))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            loop.execute { if (open) runCatching { JSONObject(text) }.getOrNull()?.let(::handle) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            rec.closedCleanly = code == 1000
            rec.closeReason = reason
            webSocket.close(1000, null)
            loop.execute { open = false; active = null }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            loop.execute { open = false; active = null }
        }

        /**
         * session.update is echoed back with only the model overwritten, and none of its settings,
         * such as turn detection or voice, take effect. The real service applies them. Here,
         * speech detection follows the global speechRms and silenceMs instead.
         */
        fun handle(e: JSONObject) {
            when (e.optString("type")) {
                "session.update" -> send("session.updated", JSONObject().put("session",
                    (e.optJSONObject("session") ?: JSONObject()).put("model", rec.model)))
                "input_audio_buffer.append" ->
                    runCatching { Base64.getDecoder().decode(e.optString("audio")) }.getOrNull()?.let(::hear)
                "conversation.item.create" -> e.optJSONObject("item")?.let(::item)
                "response.create" -> if (active == null) speak()
                    else error("conversation_already_has_active_response", "A response is already in progress", e.optString("event_id"))
                "response.cancel" -> {
                    val a = active
                    val wanted = e.optString("response_id")
                    if (a != null && (wanted.isBlank() || wanted == a.id)) finish("cancelled")
                    else error("response_cancel_not_active", "Cancellation failed: no active response found.", e.optString("event_id"))
                }
                // conversation.item.truncate and anything else: nothing to do.
            }
        }

        fun item(item: JSONObject) {
            when (item.optString("type")) {
                "message" -> item.optJSONArray("content")?.let { c ->
                    for (i in 0 until c.length()) textChars += c.optJSONObject(i)?.optString("text")?.length ?: 0
                }
                // Only outputs for this server's calls count; wait_silently acks and strangers are ignored.
                "function_call_output" -> if (item.optString("call_id") in calls) {
                    val output = item.optString("output")
                    rec.functionOutputs += output
                    reportChars = output.length
                    textChars += output.length
                }
            }
        }

        /** Server VAD: RMS energy per appended chunk, speech ends after [silenceMs] of quiet. */
        fun hear(pcm: ByteArray) {
            val samples = pcm.size / 2
            if (samples == 0) return
            var sum = 0.0
            for (i in 0 until samples) {
                val s = (pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)
                sum += s.toDouble() * s
            }
            val rms = sqrt(sum / samples)
            val ms = samples * 1000.0 / RATE
            audioMs += ms
            // Each appended chunk is judged whole by its own RMS, so audio_start_ms always falls
            // on a chunk boundary. The real server VAD applies its own threshold and padding
            // settings rather than this rule.
            if (rms >= speechRms) {
                if (!speaking) {
                    speaking = true; startMs = audioMs - ms; voicedMs = 0.0; energy = 0.0; itemId = id("item")
                    send("input_audio_buffer.speech_started", JSONObject().put("audio_start_ms", startMs.toLong()).put("item_id", itemId))
                    // Like server VAD with interrupt_response: speech cancels the answer in progress.
                    finish("cancelled")
                }
                quietMs = 0.0; voicedMs += ms; energy += rms * ms
            } else if (speaking) {
                quietMs += ms
                if (quietMs < silenceMs) return
                speaking = false
                val endMs = audioMs - quietMs
                send("input_audio_buffer.speech_stopped", JSONObject().put("audio_end_ms", endMs.toLong()).put("item_id", itemId))
                send("input_audio_buffer.committed", JSONObject().put("item_id", itemId))
                lastSeconds = (endMs - startMs) / 1000; lastRms = energy / voicedMs
                rec.heardSeconds += lastSeconds; rec.utterances++
                if (rec.utterances == 1) callReport() else speak()
            }
        }

        fun callReport() {
            val resp = id("resp")
            val call = id("call").also { calls += it }
            // The arguments never depend on what was heard: product is fixed and date is today's
            // local date. In the real service, the model chooses whether to call a tool and with
            // what arguments.
            val args = JSONObject().put("product", "annual").put("date", LocalDate.now().toString()).toString()
            send("response.created", JSONObject().put("response", JSONObject().put("id", resp).put("status", "in_progress")))
            send("response.function_call_arguments.done", JSONObject().put("response_id", resp).put("item_id", id("item"))
                .put("output_index", 0).put("call_id", call).put("name", "read_member_report").put("arguments", args))
            send("response.done", JSONObject().put("response", JSONObject().put("id", resp).put("status", "completed")
                .put("usage", usage(lastSeconds, 0.0, args.length))))
        }

        /** Starts an audio answer: a tone whose length follows the utterance and pitch its loudness. */
        fun speak() {
            val ms = (400 + lastSeconds * 500).coerceAtMost(3000.0)
            val hz = (180 + lastRms / 40).coerceIn(180.0, 600.0)
            val frames = (ms * RATE / 1000).toInt()
            val pcm = ByteArray(frames * 2)
            for (i in 0 until frames) {
                val s = (6000 * sin(2 * PI * hz * i / RATE)).toInt()
                pcm[2 * i] = s.toByte()
                pcm[2 * i + 1] = (s shr 8).toByte()
            }
            var transcript = String.format(Locale.US, "I heard %.1f seconds of speech.", lastSeconds)
            if (reportChars >= 0) transcript += " The report lookup returned $reportChars characters."
            val a = Answer(id("resp"), id("item"), pcm, transcript, lastSeconds)
            active = a
            send("response.created", JSONObject().put("response", JSONObject().put("id", a.id).put("status", "in_progress")))
            send("response.content_part.added", part(a).put("part", JSONObject().put("type", "audio").put("transcript", "")))
            stream(a)
        }

        fun part(a: Answer) = JSONObject().put("response_id", a.id).put("item_id", a.item).put("output_index", 0).put("content_index", 0)

        fun stream(a: Answer) {
            if (active !== a || !open) return
            if (a.sent < a.pcm.size) {
                val end = minOf(a.pcm.size, a.sent + RATE / 5) // 100 ms of PCM16 mono
                send("response.output_audio.delta", part(a).put("delta", Base64.getEncoder().encodeToString(a.pcm.copyOfRange(a.sent, end))))
                a.sent = end
                loop.schedule({ stream(a) }, paceMs, TimeUnit.MILLISECONDS)
            } else {
                send("response.output_audio.done", part(a))
                send("response.output_audio_transcript.done", part(a).put("transcript", a.transcript))
                finish("completed")
            }
        }

        fun finish(status: String) {
            val a = active ?: return
            active = null
            if (status == "cancelled") rec.cancelled++
            val spoken = if (status == "completed") a.transcript.length else 0
            send("response.done", JSONObject().put("response", JSONObject().put("id", a.id).put("status", status)
                .put("usage", usage(a.heard, a.sent / 2.0 / RATE, spoken))))
        }

        /** Tokens: 10 per second heard, 20 per second sent, one per 4 characters of text. */
        fun usage(heard: Double, spoken: Double, outChars: Int): JSONObject {
            val inText = (textChars + 3) / 4
            val inAudio = ceil(heard * 10).toInt()
            val outText = (outChars + 3) / 4
            val outAudio = ceil(spoken * 20).toInt()
            // cached_tokens is always 0 here, whereas the real service reports tokens served from
            // its prompt cache.
            return JSONObject().put("input_tokens", inText + inAudio).put("output_tokens", outText + outAudio)
                .put("input_token_details", JSONObject().put("text_tokens", inText).put("audio_tokens", inAudio).put("cached_tokens", 0))
                .put("output_token_details", JSONObject().put("text_tokens", outText).put("audio_tokens", outAudio))
        }
    }
}
