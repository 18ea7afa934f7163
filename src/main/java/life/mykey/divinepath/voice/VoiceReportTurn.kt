/*
 * Coordinates the function calls of one voice response: start resets state for a response id,
 * accept registers calls, result sends each call's output, and done records completion. A single
 * response.create follows once the response has completed, has had at least one call, and has no
 * pending outputs. A failed send or a non-completed status resets to a blank id, so later events
 * for that response are ignored.
 */
package life.mykey.divinepath.voice

import org.json.JSONObject

/**
 * Tracks the function calls of one response and asks for a new response
 * once that response has completed and every call has been answered.
 */
internal class VoiceReportTurn {
    private var responseId = ""
    private val calls = linkedSetOf<String>()
    private val pending = linkedSetOf<String>()
    private var completed = false
    private var resumed = false

    @Synchronized
    fun start(id: String) {
        responseId = id
        calls.clear()
        pending.clear()
        completed = false
        resumed = false
    }

    @Synchronized
    fun interruptIfCurrent(id: String) {
        if (id == responseId) start("")
    }

    fun accept(response: String, call: String): Boolean {
        synchronized(this) {
            // Blank ids are rejected, so a reset turn, whose id is blank, accepts nothing, and
            // calls.add rejects duplicate call ids.
            if (response.isBlank() || response != responseId ||
                call.isBlank() || !calls.add(call)
            ) {
                return false
            }
            pending += call
            return true
        }
    }

    @Synchronized
    fun result(
        response: String,
        call: String,
        value: JSONObject,
        send: (JSONObject) -> Boolean
    ) {
        if (response != responseId || !pending.remove(call)) return
        val item = JSONObject()
            .put("type", "conversation.item.create")
            .put("item", JSONObject()
                .put("type", "function_call_output")
                .put("call_id", call)
                .put("output", value.toString()))
        // A failed send clears the turn, so no response.create can follow a missing output.
        if (!send(item)) start("") else resumeIfReady(send)
    }

    @Synchronized
    fun done(response: String, status: String, send: (JSONObject) -> Boolean) {
        if (response != responseId) return
        if (status != "completed") {
            start("")
            return
        }
        completed = true
        resumeIfReady(send)
    }

    // Requests the follow-up response only once, after completion with all call outputs sent.
    private fun resumeIfReady(send: (JSONObject) -> Boolean) {
        // The calls.isEmpty check stops a follow-up for a response that made no calls.
        if (!completed || calls.isEmpty() || pending.isNotEmpty() || resumed) return
        resumed = true
        send(JSONObject().put("type", "response.create"))
    }
}
