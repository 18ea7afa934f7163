/*
 * Loads a member's action week, or applies one action change, and records the returned week for
 * the evening review. loadActionWeek takes a snapshot of the current tokens and hands them to the
 * private fetchActionWeek extension, which runs the request on the IO dispatcher. On a 401 for the
 * member who is still shown, it refreshes the session at most once, then retries with whatever
 * tokens are current. The token state must be non-null on entry.
 */
package life.mykey.divinepath.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.EveningReview

internal suspend fun loadActionWeek(
    member: MobileMember,
    sessionStore: MobileSessionStore,
    context: Context,
    mobileTokensState: MutableState<MobileTokens?>,
    mobileApi: SecureMobileApiClient,
    languageState: MutableState<AppLanguage>,
    mobileMemberState: MutableState<MobileMember?>,
    date: String,
    timezone: String,
    change: ActionChange? = null
): ActionWeek {
    // This throws IllegalStateException when no tokens are held. The snapshot is compared later to
    // tell whether another caller has replaced the tokens in the meantime.
    val tokens = checkNotNull(mobileTokensState.value)
    val week = try {
        tokens.fetchActionWeek(mobileApi, member, date, timezone, languageState, change)
    } catch (exception: MobileApiException) {
        // On an expired session for the same member, refresh the tokens once and retry.
        if (exception.status != 401 || mobileMemberState.value?.id != member.id) throw exception
        // If the tokens were already swapped by someone else, the refresh is skipped and the retry
        // below uses the newer tokens.
        if (mobileTokensState.value == tokens) {
            val refreshed = withContext(Dispatchers.IO) {
                mobileApi.refresh(tokens.refreshToken)
            }
            // These checks are repeated after the suspending refresh. The new session must belong
            // to the same member id and requestId, and neither the shown member nor the tokens may
            // have changed. Otherwise the original 401 is rethrown.
            if (
                refreshed.member.id != member.id ||
                refreshed.member.requestId != member.requestId ||
                mobileMemberState.value?.id != member.id ||
                mobileTokensState.value != tokens
            ) {
                throw exception
            }
            // The new tokens are persisted and then published to state, so both the retry and
            // later callers read them.
            sessionStore.save(refreshed.tokens)
            mobileTokensState.value = refreshed.tokens
        }
        // A failure on this second attempt propagates without another refresh, which limits the
        // flow to one retry.
        checkNotNull(mobileTokensState.value).fetchActionWeek(
            mobileApi,
            member,
            date,
            timezone,
            languageState,
            change
        )
    }
    // This is reached only after a successful load or change.
    EveningReview.rememberDay(context, member.id, member.requestId, date, week)
    return week
}

private suspend fun MobileTokens.fetchActionWeek(
    mobileApi: SecureMobileApiClient,
    member: MobileMember,
    date: String,
    timezone: String,
    languageState: MutableState<AppLanguage>,
    change: ActionChange? = null,
): ActionWeek = withContext(Dispatchers.IO) {
    // The language is sent as the lower-cased name of the AppLanguage constant.
    val language = languageState.value.name.lowercase()
    // With no change, the week is only read. Otherwise the action's done flag, number and source
    // are sent, and the updated week comes back.
    if (change == null) {
        mobileApi.actionWeek(accessToken, member.requestId, date, timezone, language)
    } else {
        mobileApi.setActionDone(
            accessToken,
            member.requestId,
            date,
            timezone,
            language,
            change.done,
            change.number,
            change.source
        )
    }
}
