package life.mykey.divinepath.network

/**
 * expiresAt stays a String, as the server sends it.
 */
data class MobileTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
)
