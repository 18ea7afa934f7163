/*
 * Starts a test purchase: picks an offer id for the requested kind, fetches the hosted checkout
 * address on the IO dispatcher, and launches it as an ACTION_VIEW intent through the given
 * launcher. If the API rejects the session with 401, it renews the tokens once, saves and
 * publishes them with the member and voice usage, then asks again. After each suspension it checks
 * the shared tokens and member, and returns without launching if either changed. Failures become a
 * localized message chosen by HTTP status, and the busy flag is cleared on every exit.
 */
package life.mykey.divinepath.ui.home

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun runPilotCheckout(
    kind: String,
    visibleOffers: Map<String, String>,
    originalTokens: MobileTokens,
    memberId: String,
    sessionStore: MobileSessionStore,
    hostedCheckout: ManagedActivityResultLauncher<Intent, ActivityResult>,
    mobileApi: SecureMobileApiClient,
    locale: String,
    mobileTokensState: MutableState<MobileTokens?>,
    mobileMemberState: MutableState<MobileMember?>,
    voiceUsageState: MutableState<MobileVoiceUsage?>,
    pendingKindState: MutableState<String?>,
    pendingMemberState: MutableState<String?>,
    topUpBeforeCheckoutState: MutableState<Int?>,
    languageState: MutableState<AppLanguage>,
    pilotMessageState: MutableState<String?>,
    pilotBusyState: MutableState<Boolean>,
) {
    try {
        // Full falls back to the preview offer when no full offer is listed, and ai_profile reads
        // the ai key. Any other kind looks up its own key, and a missing key leaves the id null.
        val visibleOfferId = if (kind == "full") {
            visibleOffers["full"] ?: visibleOffers["preview"]
        } else {
            if (kind == "ai_profile") visibleOffers["ai"] else visibleOffers[kind]
        }
        // Replaced only after a successful renewal, so the later checks compare against the tokens
        // that were actually sent.
        var usableTokens = originalTokens
        val hostedUrl = try {
            withContext(Dispatchers.IO) {
                firstPilotCheckoutUrl(mobileApi, usableTokens, kind, visibleOfferId, locale)
            }
        } catch (error: MobileApiException) {
            // Only retry once with renewed tokens when the session was rejected and has not changed meanwhile.
            if (error.status != 401 || mobileTokensState.value != originalTokens) throw error
            // If the renewal itself fails, that error reaches the outer catch and is reported like
            // any other.
            val renewed = withContext(Dispatchers.IO) { mobileApi.refresh(originalTokens.refreshToken) }
            // Give up quietly if the renewal returned another member, the shown member switched,
            // or the tokens were replaced during the refresh. Nothing is saved, and no message is
            // shown.
            if (
                renewed.member.id != memberId ||
                mobileMemberState.value?.id != memberId ||
                mobileTokensState.value != originalTokens
            ) {
                return
            }
            // The renewed tokens are stored and published before the second request, so the shared
            // state holds the tokens that request uses.
            sessionStore.save(renewed.tokens)
            usableTokens = renewed.tokens
            mobileTokensState.value = usableTokens
            mobileMemberState.value = renewed.member
            voiceUsageState.value = renewed.member.voiceUsage
            // The second result becomes hostedUrl. An error here is not retried and goes to the
            // outer catch.
            withContext(Dispatchers.IO) {
                secondPilotCheckoutUrl(mobileApi, usableTokens, kind, visibleOfferId, locale)
            }
        }
        // Checked again after the suspensions above, so a logout or account switch during a
        // request stops the checkout from opening.
        if (mobileTokensState.value != usableTokens || mobileMemberState.value?.id != memberId) return
        pendingKindState.value = kind
        pendingMemberState.value = mobileMemberState.value?.id.orEmpty()
        // Record the remaining top-up seconds before opening hosted checkout.
        val usageBeforeCheckout = if (kind == "voice_topup") voiceUsageState.value else null
        // For kinds other than voice_topup this stores null, which clears any earlier value.
        topUpBeforeCheckoutState.value = usageBeforeCheckout?.topupRemainingSeconds
        hostedCheckout.launch(Intent(Intent.ACTION_VIEW, Uri.parse(hostedUrl)))
    } catch (error: Exception) {
        // The pending kind is reset to an empty string rather than null, and the pending member is
        // left as it was.
        pendingKindState.value = ""
        // Errors that are not MobileApiException have no status and get the generic text. A 409
        // with apiCode mdpf_mobile_member_upgrade_required gets the prorated-price text, while any
        // other 409 gets the offer-conflict text.
        val code = (error as? MobileApiException)?.status
        val lang = languageState.value
        val message = when {
            code == 401 -> pick(lang, "Reconnecte-toi pour reprendre l\u2019achat test.", "Sign in again to resume the test purchase.", "Vuelve a iniciar sesi\u00F3n para continuar la compra de prueba.")
            code == 403 -> pick(lang, "Cet achat est r\u00E9serv\u00E9 au compte client du pilote priv\u00E9.", "This purchase requires a private pilot account.", "Esta compra requiere una cuenta del piloto privado.")
            code == 409 && error is MobileApiException && error.apiCode in setOf("mdpf_mobile_voice_preview_unavailable", "mdpf_mobile_member_upgrade_required") -> pick(lang, "Le prix au prorata est indisponible pour cet abonnement test.", "The prorated price is unavailable for this test subscription.", "El precio prorrateado no est\u00E1 disponible para esta suscripci\u00F3n de prueba.")
            code == 409 -> pick(lang, "Cette offre est d\u00E9j\u00E0 ouverte ou incompatible avec tes acc\u00E8s actuels.", "This offer is already open or incompatible with your current access.", "Esta oferta ya est\u00E1 abierta o es incompatible con tu acceso actual.")
            else -> pick(lang, "La caisse de test est indisponible. R\u00E9essaie plus tard.", "Test checkout is unavailable. Try again later.", "El pago de prueba no est\u00E1 disponible. Int\u00E9ntalo m\u00E1s tarde.")
        }
        pilotMessageState.value = message
    } finally {
        pilotBusyState.value = false
    }
}
