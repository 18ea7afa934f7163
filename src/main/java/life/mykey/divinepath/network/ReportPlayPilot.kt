/*
 * Pairs a request id with a product and catalog version, flagging restore-only use.
 */
package life.mykey.divinepath.network

data class ReportPlayPilot(
    val requestId: String,
    val productId: String,
    val catalogVersion: String,
    val restoreOnly: Boolean,
)
