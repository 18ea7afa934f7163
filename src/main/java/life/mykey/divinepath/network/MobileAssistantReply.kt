/*
 * Pairs a single chat message with the remaining count returned alongside it.
 */
package life.mykey.divinepath.network

data class MobileAssistantReply(
    val message: MobileChatMessage,
    val remaining: Int,
)
