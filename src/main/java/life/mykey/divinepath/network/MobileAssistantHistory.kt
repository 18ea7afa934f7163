/*
 * Holds one page of chat messages with remaining and monthly limit counts; nextBeforeId defaults
 * to null.
 */
package life.mykey.divinepath.network

data class MobileAssistantHistory(
    val messages: List<MobileChatMessage>,
    val remaining: Int,
    val monthlyLimit: Int,
    val nextBeforeId: String? = null,
)
