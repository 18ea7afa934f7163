/*
 * Exception carrying a numeric status and API code; message is also passed to Exception.
 */
package life.mykey.divinepath.network

class MobileApiException(
    val status: Int,
    val apiCode: String,
    override val message: String,
) : Exception(message)
