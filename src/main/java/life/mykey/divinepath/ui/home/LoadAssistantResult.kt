/*
 * Fetches the member's assistant history using the access token; any exception thrown by the call
 * becomes a failed Result instead of propagating.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileAssistantHistory
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadAssistantResult(
    apiClient: SecureMobileApiClient,
    tokens: MobileTokens,
    member: MobileMember,
): Result<MobileAssistantHistory> = runCatching {
    apiClient.assistantHistory(tokens.accessToken, member.requestId)
}
