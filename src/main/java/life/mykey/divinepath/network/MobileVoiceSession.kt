package life.mykey.divinepath.network

/**
 * One reserved voice conversation: its realtime key and the seconds it may last.
 */
data class MobileVoiceSession(
    val sessionId: String,
    val realtimeToken: String,
    val model: String,
    val expiresAt: String,
    val maximumSeconds: Int,
    val usage: MobileVoiceUsage,
)
