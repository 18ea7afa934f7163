/*
 * One chat message; createdAt stays a string and elevationWaitlistUrl defaults to null.
 */
package life.mykey.divinepath.network

data class MobileChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String,
    val elevationWaitlistUrl: String? = null,
)
