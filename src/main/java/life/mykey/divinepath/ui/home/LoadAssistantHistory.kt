/*
 * Fetches the member's assistant chat history on the IO dispatcher, passing the access token, the
 * member's request id and an optional paging cursor.
 */
package life.mykey.divinepath.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import life.mykey.divinepath.network.MobileAssistantHistory
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadAssistantHistory(
    mobileApi: SecureMobileApiClient,
    access: MobileTokens,
    account: MobileMember,
    before: String?
): MobileAssistantHistory = withContext(Dispatchers.IO) {
    // Nothing is caught here, so a failure thrown by the client reaches the caller.
    mobileApi.assistantHistory(
        access.accessToken,
        account.requestId,
        before
    )
}
