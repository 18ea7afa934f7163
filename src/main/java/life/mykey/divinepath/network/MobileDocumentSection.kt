/*
 * Holds one section's text fields; period may be null, and elevationWaitlistUrl defaults to null
 * when omitted.
 */
package life.mykey.divinepath.network

data class MobileDocumentSection(
    val id: String,
    val title: String,
    val subtitle: String,
    val body: String,
    val period: String?,
    val style: String,
    val elevationWaitlistUrl: String? = null
)
