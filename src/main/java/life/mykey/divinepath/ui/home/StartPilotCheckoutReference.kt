/*
 * Bundles what startPilotCheckout needs into a private String-to-Unit function object. That
 * includes the coroutine scope, the API client and session store, the hosted checkout launcher,
 * the visible offers and the shared Compose state. Invoking it with an offer forwards every
 * captured value plus that offer, so callers only supply the offer.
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
 * Only code in this file can construct it. Plain fields are fixed at construction, while
 * MutableState fields still reflect later changes.
 */
private class StartPilotCheckoutReference(
    private val scope: CoroutineScope,
    private val mobileTokens: MutableState<MobileTokens?>,
    private val mobileMember: MutableState<MobileMember?>,
    private val language: MutableState<AppLanguage>,
    private val pilotBusy: MutableState<Boolean>,
    private val pilotMessage: MutableState<String?>,
    private val visibleOffers: Map<String, String>,
    private val sessionStore: MobileSessionStore,
    private val hostedCheckout: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val mobileApi: SecureMobileApiClient,
    private val voiceUsage: MutableState<MobileVoiceUsage?>,
    private val pendingKind: MutableState<String?>,
    private val pendingMember: MutableState<String?>,
    private val topUpBeforeCheckout: MutableState<Int?>,
) : (String) -> Unit {
    override fun invoke(offer: String) {
        // Argument order must match startPilotCheckout's parameters. pilotMessage, pendingKind and
        // pendingMember all share the type MutableState<String?>, so swapping them would still
        // compile.
        startPilotCheckout(scope, mobileTokens, mobileMember, language, pilotBusy, pilotMessage, visibleOffers, sessionStore, hostedCheckout, mobileApi, voiceUsage, pendingKind, pendingMember, topUpBeforeCheckout, offer)
    }
}
