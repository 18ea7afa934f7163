/*
 * Bundles everything needed to start a checkout into an object that can be passed around as a
 * plain (String) -> Unit callback. Calling it with an offer key forwards all captured states, the
 * launcher, the API client, the session store and the key to startPilotCheckout. The states are
 * held as MutableState references, so each call sees their current values, not values from when
 * the action was built.
 */
package life.mykey.divinepath.ui.home

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Unlike the MutableState fields, visibleOffers is a plain Map fixed when the action is
 * constructed.
 */
internal class StartPilotCheckoutAction(
    private val scope: CoroutineScope,
    private val mobileTokensState: MutableState<MobileTokens?>,
    private val mobileMemberState: MutableState<MobileMember?>,
    private val languageState: MutableState<AppLanguage>,
    private val pilotBusyState: MutableState<Boolean>,
    private val pilotMessageState: MutableState<String?>,
    private val visibleOffers: Map<String, String>,
    private val sessionStore: MobileSessionStore,
    private val hostedCheckout: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val mobileApi: SecureMobileApiClient,
    private val voiceUsageState: MutableState<MobileVoiceUsage?>,
    private val pendingKindState: MutableState<String?>,
    private val pendingMemberState: MutableState<String?>,
    private val topUpBeforeCheckoutState: MutableState<Int?>
) : (String) -> Unit {
    /**
     * The expression body returns whatever startPilotCheckout returns. That must be Unit for this
     * to satisfy the function type.
     */
    override fun invoke(offerKey: String) = startPilotCheckout(
        scope = scope,
        mobileTokensState = mobileTokensState,
        mobileMemberState = mobileMemberState,
        languageState = languageState,
        pilotBusyState = pilotBusyState,
        pilotMessageState = pilotMessageState,
        visibleOffers = visibleOffers,
        sessionStore = sessionStore,
        hostedCheckout = hostedCheckout,
        mobileApi = mobileApi,
        voiceUsageState = voiceUsageState,
        pendingKindState = pendingKindState,
        pendingMemberState = pendingMemberState,
        topUpBeforeCheckoutState = topUpBeforeCheckoutState,
        offerKey = offerKey
    )
}
