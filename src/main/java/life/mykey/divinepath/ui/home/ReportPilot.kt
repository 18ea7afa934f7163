/*
 * Requests the report pilot for a requestId, turning any thrown exception into a null result
 * instead of an error.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.ReportPlayPilot
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun reportPilot(
    apiClient: SecureMobileApiClient,
    accessToken: String,
    requestId: String,
): ReportPlayPilot? = runCatching { apiClient.reportPilot(accessToken, requestId) }.getOrNull()
