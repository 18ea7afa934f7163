/*
 * Sends one user message to the assistant. It first appends a local copy of the message to the
 * chat list, then calls the API on IO. The reply is applied only if the same member and
 * conversation are still current. Success appends the reply and updates the remaining count, while
 * failure sets a localized retry message. assistantBusy is only cleared here, never set.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileChatMessage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun sendAssistantTurn(
    message: String,
    member: MobileMember,
    sendingId: String,
    assistantError: MutableState<String>,
    assistantMessages: MutableState<List<MobileChatMessage>>,
    mobileApi: SecureMobileApiClient,
    tokens: MobileTokens,
    mobileMember: MutableState<MobileMember?>,
    conversationId: MutableState<String>,
    assistantRemaining: MutableIntState,
    language: MutableState<AppLanguage>,
    assistantBusy: MutableState<Boolean>
) {
    assistantError.value = ""
    // The local copy gets an id made of "local-" plus System.nanoTime. The reply is appended after
    // it and never replaces it.
    assistantMessages.value =
        assistantMessages.value + MobileChatMessage("local-${System.nanoTime()}", "user", message, "")
    val result = withContext(Dispatchers.IO) {
        // runCatching turns any exception from the client into a failed Result, so the staleness
        // check below runs in both cases.
        runCatching {
            mobileApi.sendAssistantMessage(tokens.accessToken, member.requestId, message, sendingId)
        }
    }
    // Drop the reply if the member or conversation changed while it was pending
    if (mobileMember.value?.id != member.id || mobileMember.value?.requestId != member.requestId ||
        conversationId.value != sendingId
    ) return
    // remaining is overwritten rather than decremented: a reply with remaining 4 shows 4, whatever
    // the previous value was.
    result.onSuccess { reply ->
        assistantMessages.value = assistantMessages.value + reply.message
        assistantRemaining.intValue = reply.remaining
    }.onFailure {
        // The member's message stays in the list even when generation fails.
        assistantError.value = language.value.pick(
            "La réponse n’a pas pu être générée. Réessaie sans renvoyer plusieurs fois",
            "The response could not be generated. Try again without resending repeatedly",
            "No se pudo generar la respuesta. Inténtalo de nuevo sin reenviar varias veces"
        )
    }
    // Reached only when the result belonged to the still-current member and conversation.
    assistantBusy.value = false
}
