/*
 * Reads the saved tokens and member, marks the checkout as busy with no message, then hands
 * everything to runPilotCheckout on a coroutine in the given scope. The MutableState holders are
 * passed as holders, not as their values. That lets runPilotCheckout write tokens, member, voice
 * usage, the pending purchase fields, the message and the busy flag back for the UI to observe.
 */
package life.mykey.divinepath.ui.home

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Starts one hosted checkout for the current session: the busy flag is set here and cleared by
 * runPilotCheckout on every exit. Without a session nothing starts.
 */
internal fun startPilotCheckout(
    scope: CoroutineScope,
    mobileTokensState: MutableState<MobileTokens?>,
    mobileMemberState: MutableState<MobileMember?>,
    languageState: MutableState<AppLanguage>,
    pilotBusyState: MutableState<Boolean>,
    pilotMessageState: MutableState<String?>,
    visibleOffers: Map<String, String>,
    sessionStore: MobileSessionStore,
    hostedCheckout: ManagedActivityResultLauncher<Intent, ActivityResult>,
    mobileApi: SecureMobileApiClient,
    voiceUsageState: MutableState<MobileVoiceUsage?>,
    pendingKindState: MutableState<String?>,
    pendingMemberState: MutableState<String?>,
    topUpBeforeCheckoutState: MutableState<Int?>,
    offerKey: String,
) {
    // Both checks come before the busy flag is set. A missing session or member therefore returns
    // with the flag and the message untouched, and the click does nothing visible.
    val tokens = mobileTokensState.value ?: return
    val member = mobileMemberState.value ?: return
    pilotBusyState.value = true
    // Clearing the previous message before launching keeps an earlier result from showing while
    // the new checkout runs.
    pilotMessageState.value = null
    scope.launch {
        // Tokens and member id are the values read above, so a session change after this call does
        // not alter which member the checkout is for. The locale is read when the coroutine body
        // starts, from the language name in lower case.
        runPilotCheckout(
            kind = offerKey,
            visibleOffers = visibleOffers,
            originalTokens = tokens,
            memberId = member.id,
            sessionStore = sessionStore,
            hostedCheckout = hostedCheckout,
            mobileApi = mobileApi,
            locale = languageState.value.name.lowercase(),
            mobileTokensState = mobileTokensState,
            mobileMemberState = mobileMemberState,
            voiceUsageState = voiceUsageState,
            pendingKindState = pendingKindState,
            pendingMemberState = pendingMemberState,
            topUpBeforeCheckoutState = topUpBeforeCheckoutState,
            languageState = languageState,
            pilotMessageState = pilotMessageState,
            pilotBusyState = pilotBusyState,
        )
    }
}
