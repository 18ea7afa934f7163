/*
 * Answers each wait_silently tool call with a function_call_output item whose output is an empty
 * JSON object, for the caller to send back on the socket. Other events, blank call ids and repeats
 * of an acknowledged id give null.
 */
package life.mykey.divinepath.voice

import org.json.JSONException
import org.json.JSONObject

/** Acknowledges every silent-wait tool call exactly once. */
class SilentWaitCalls {
    /**
     * Acknowledged call ids; entries are never removed.
     */
    private val acknowledged = mutableSetOf<String>()

    @Throws(JSONException::class)
    fun acknowledge(event: JSONObject): JSONObject? {
        if (event.optString("type") != "response.function_call_arguments.done" ||
            event.optString("name") != "wait_silently") return null
        val callId = event.optString("call_id")
        if (callId.isBlank() || !acknowledged.add(callId)) return null
        return JSONObject()
            .put("type", "conversation.item.create")
            .put(
                "item",
                JSONObject()
                    .put("type", "function_call_output")
                    .put("call_id", callId)
                    .put("output", "{}"),
            )
    }
}
