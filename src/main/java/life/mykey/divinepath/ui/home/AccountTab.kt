/*
 * Builds the account tab from state that the caller owns and shares with its action helpers. The
 * caller's pricing catalogue is cut down to what the voice-offer policy allows, plus a locally
 * built report offer. Each offer is shown as a card that expands to show its sales page, story,
 * and three purchase routes. Catalogue ids are mapped to the shorter story keys that exposures and
 * checkouts use. Play billing message codes are turned into translated text. Below the offers come
 * the referral panel, the about card, the settings card and sign-out.
 */
package life.mykey.divinepath.ui.home

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.mykey.divinepath.billing.PlayBillingGateway
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.CheckInMood
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.PricingOffer
import life.mykey.divinepath.domain.ProductEntitlement
import life.mykey.divinepath.domain.VoiceOfferPolicy
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileReferralDashboard
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.ReportPlayPilot
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.notifications.EveningReview
import life.mykey.divinepath.ui.theme.TealDeep

/**
 * This build is the Play edition: offers are bought through Google Play, not on the website.
 */
private const val DIRECT_EDITION = false

/**
 * Tab 3: offers and purchases, the referral programme, about and legal, settings and sign-out.
 */
@Composable
internal fun AccountTab(
    language: MutableState<AppLanguage>,
    engagement: HomeEngagementStore,
    member: MobileMember,
    tokens: MobileTokens,
    mobileApi: SecureMobileApiClient,
    sessionStore: MobileSessionStore,
    pricingCatalog: PricingCatalog,
    reportPilot: ReportPlayPilot?,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    billingGateway: PlayBillingGateway?,
    billingReady: Boolean,
    billingMessage: MutableState<String>,
    billingBusy: MutableState<Boolean>,
    pilotBusy: MutableState<Boolean>,
    pilotMessage: MutableState<String?>,
    pendingKind: MutableState<String?>,
    pendingMember: MutableState<String?>,
    pendingReport: MutableState<String?>,
    topUpBeforeCheckout: MutableState<Int?>,
    visibleOffers: MutableState<Map<String, String>>,
    hostedCheckout: ManagedActivityResultLauncher<Intent, ActivityResult>,
    affiliateOpen: MutableState<Boolean>,
    affiliateDashboard: MutableState<MobileReferralDashboard?>,
    affiliateBusy: MutableState<Boolean>,
    affiliateError: MutableState<String>,
    activity: Activity?,
    refreshVoice: () -> Unit,
    signOut: () -> Unit,
) {
    // Context is taken at composition and captured by the website button for later clicks.
    val context = LocalContext.current
    // Launches here are tied to this composable and are cancelled when it leaves the composition.
    val scope = rememberCoroutineScope()
    // A snapshot of the language for this composition; the setters below write to the shared state
    // instead.
    val lang = language.value
    val usage = voiceUsage.value
    // Holds the offer id whose card is expanded, or null when all cards are closed. Because it is
    // saveable, the open card survives activity recreation, and only one card can be open at a
    // time.
    var openOffer by rememberSaveable { mutableStateOf<String?>(null) }
    // Usage can still be null before the first load, so all three inputs may be null; the policy
    // decides what to show in that case.
    val policy = VoiceOfferPolicy.evaluate(usage?.plan, usage?.trialRemainingSeconds, usage?.availableSeconds)
    // Builds the list in a fixed order: the catalogue's voice offers first, then the top-up, then
    // the report. Only the ids voice_essential and voice_plus pass the filter below, so any other
    // catalogue offer is never shown.
    val offers = buildList {
        pricingCatalog.offers.forEach { offer ->
            if ((offer.offerId == "voice_essential" && policy.showEssential) || (offer.offerId == "voice_plus" && policy.showPlusUpgrade)) add(offer)
        }
        // The top-up is added only when it exists in the catalogue and the policy allows it.
        pricingCatalog.topUp?.takeIf { policy.showTopUp }?.let(::add)
        // The report is offered through the pilot to a member who does not own it yet.
        if (reportPilot != null && !member.entitlementSnapshot().owns(ProductEntitlement.FULL_REPORT)) {
            // This offer is built here rather than taken from the catalogue, with empty strings
            // after its name. Its id maps to the story key "full".
            add(PricingOffer("full_report", pick(lang, "Rapport complet", "Complete report", "Informe completo"), "", "", ""))
        }
    }
    // Scrolls as a whole, because the offers, the referral panel and the settings card can
    // together be taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The name and email come from the member passed in, not from the mobileMember state.
        Text(member.displayName, style = MaterialTheme.typography.titleLarge)
        Text(member.email, color = TealDeep)
        // The balance appears only when the policy allows it and usage has loaded; otherwise
        // nothing is shown, not even a placeholder.
        if (policy.showBalance && usage != null) {
            VoiceAllowanceSummary(lang, usage, pricingCatalog.topUp?.allowanceLabel)
            // The caller owns refreshVoice, which is expected to update voiceUsage and recompose
            // this summary.
            TextButton(onClick = refreshVoice) { Text(pick(lang, "Actualiser mon solde", "Refresh my balance", "Actualizar mi saldo")) }
        }
        Text(pick(lang, "Offres", "Offers", "Ofertas"), style = MaterialTheme.typography.titleMedium)
        // Shown when the policy and the report checks leave no offer at all.
        if (offers.isEmpty()) Text(pick(lang, "Aucune offre pour toi en ce moment.", "No offer for you right now.", "No hay ofertas para ti por ahora."))
        // Inside each card, the catalogue id drives the purchase and the sales page, and the story
        // key drives exposures, the test checkout and the website link. For example,
        // voice_essential becomes "voice".
        offers.forEach { offer ->
            val storyOffer = storyOfferKey(offer.offerId)
            // Each card stays in the list even when closed, so only its header is shown until it
            // is tapped.
            Card(Modifier.fillMaxWidth()) {
                // The header and the expanded content share this column, spaced 6 dp apart.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The header opens and closes the offer's sales page.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { openOffer = if (openOffer == offer.offerId) null else offer.offerId }
                            .testTag("offer-${offer.offerId}")
                    ) {
                        // The name is always shown; the price and allowance lines each depend on
                        // their own field not being blank.
                        Text(offer.name, fontWeight = FontWeight.Bold)
                        // Blank parts are dropped before joining, so a price with no monthly
                        // equivalent is shown alone. A price "9.99" with equivalent "0.83/mo"
                        // reads "9.99 · 0.83/mo".
                        if (offer.displayPrice.isNotBlank()) Text(listOf(offer.displayPrice, offer.monthlyEquivalent).filter { it.isNotBlank() }.joinToString(" · "))
                        if (offer.allowanceLabel.isNotBlank()) Text(offer.allowanceLabel, color = TealDeep)
                    }
                    // Only the card whose id equals openOffer shows its sales page and buttons.
                    if (openOffer == offer.offerId) {
                        // The sales page is rebuilt on every composition from the offer and the
                        // current language.
                        SalesPageContent(salesPage(offer, lang))
                        // The story reports an exposure string. A blank string removes this story
                        // key from visibleOffers, and any other string replaces the stored value.
                        // The test checkout later reads the resulting map.
                        OfferStoryCard(mobileApi, tokens.accessToken, member.requestId, storyOffer, lang) { exposure ->
                            visibleOffers.value = if (exposure.isBlank()) visibleOffers.value - storyOffer else visibleOffers.value + (storyOffer to exposure)
                        }
                        // Sets billingBusy before launching, which disables this button and
                        // Restore until the billing flow clears it. The purchase uses the
                        // catalogue id, not the story key, and the button is enabled only once
                        // billing reports ready.
                        Button(
                            onClick = {
                                billingBusy.value = true
                                if (activity != null) billingGateway?.launchPurchase(activity, offer.offerId)
                            },
                            enabled = billingReady && !billingBusy.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(pick(lang, "Acheter avec Google Play", "Buy with Google Play", "Comprar con Google Play")) }
                        // Builds the checkout action on each click from the current states and
                        // runs it with the story key. visibleOffers is passed by value, so the
                        // action sees the exposures as they stand at click time.
                        OutlinedButton(
                            onClick = {
                                StartPilotCheckoutAction(
                                    scope, mobileTokens, mobileMember, language, pilotBusy, pilotMessage, visibleOffers.value,
                                    sessionStore, hostedCheckout, mobileApi, voiceUsage, pendingKind, pendingMember, topUpBeforeCheckout
                                )(storyOffer)
                            },
                            enabled = !pilotBusy.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(pick(lang, "Paiement test", "Test checkout", "Pago de prueba")) }
                        // Passes the edition flag along with the states and runs the reference
                        // with the story key. This build's flag is false.
                        TextButton(onClick = {
                            OpenDirectOfferReference(
                                DIRECT_EDITION, context, mobileMember, pendingKind, language, pendingMember, pendingReport,
                                voiceUsage, topUpBeforeCheckout, pilotMessage
                            )(storyOffer)
                        }) { Text(pick(lang, "Acheter sur le site", "Buy on the website", "Comprar en el sitio")) }
                    }
                }
            }
        }
        // Restore is not a busy state: with nothing to verify the gateway sends no message to end it.
        TextButton(onClick = {
            billingGateway?.restorePurchases()
        }, enabled = billingGateway != null && !billingBusy.value) {
            // The button above stays disabled while billingBusy is true or no gateway exists.
            Text(pick(lang, "Restaurer mes achats", "Restore my purchases", "Restaurar mis compras"))
        }
        // The stored value is a message code, translated here at display time, so a language
        // change also re-translates a message already on screen.
        if (billingMessage.value.isNotBlank()) Text(billingMessageText(billingMessage.value, lang), modifier = Modifier.testTag("billing-message"))
        // Pilot messages are shown as stored, without translation, in the error colour; null or
        // blank shows nothing.
        pilotMessage.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("pilot-message")) }

        // Gets both the language snapshot for its labels and the language state, which it passes
        // on to the refresh helper.
        ReferralPanel(lang, language, tokens, mobileApi, mobileTokens, affiliateOpen, affiliateDashboard, affiliateBusy, affiliateError)
        // The about card depends only on the language.
        AboutAppCard(lang)
        // Settings receive the language state itself, because changing the language there must
        // recompose every tab.
        SettingsCard(language, engagement, member)
        // Sign-out is left entirely to the caller.
        OutlinedButton(onClick = signOut, modifier = Modifier.fillMaxWidth()) { Text(pick(lang, "Me déconnecter", "Sign out", "Cerrar sesión")) }
    }
}

/**
 * The offer key that stories, exposures and the hosted checkout use for a catalogue offer.
 */
private fun storyOfferKey(offerId: String): String = when (offerId) {
    "voice_essential" -> "voice"
    "full_report" -> "full"
    else -> offerId
}

/**
 * Builds the sales page that is shown under an open offer card. The introduction depends only on
 * whether the id is full_report, so the top-up and both voice offers share the voice text.
 * Sections skip blank fields, so there are zero to two of them, and the terms are the same for
 * every offer.
 */
private fun salesPage(offer: PricingOffer, language: AppLanguage) = SalesPage(
    product = offer.offerId,
    title = offer.name,
    introduction = if (offer.offerId == "full_report") {
        // Used only for full_report.
        pick(language, "Ton rapport numérologique complet, à lire et à relire.", "Your complete numerology report, to read again and again.", "Tu informe numerológico completo, para leer y releer.")
    } else {
        // Used for every offer other than full_report.
        pick(language, "Parle de ton rapport avec l’assistant vocal.", "Talk about your report with the voice assistant.", "Habla de tu informe con el asistente de voz.")
    },
    sections = listOfNotNull(
        offer.allowanceLabel.takeIf { it.isNotBlank() }?.let { pick(language, "Inclus", "Included", "Incluido") to it },
        offer.displayPrice.takeIf { it.isNotBlank() }?.let { pick(language, "Prix", "Price", "Precio") to it },
    ),
    terms = pick(
        language,
        "Le paiement passe par Google Play. Un abonnement se gère et se résilie dans Google Play.",
        "Payment goes through Google Play. A subscription is managed and cancelled in Google Play.",
        "El pago se hace con Google Play. Una suscripción se gestiona y se cancela en Google Play."
    ),
)

/**
 * Shows a sales page as a column of plain text lines.
 */
@Composable
private fun SalesPageContent(page: SalesPage) {
    // The test tag carries the catalogue id, for example "sales-page-voice_plus".
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("sales-page-${page.product}")) {
        Text(page.title, style = MaterialTheme.typography.titleMedium)
        Text(page.introduction)
        // Each section is printed as "title : body", with a space before the colon in every
        // language.
        page.sections.forEach { (title, body) -> Text("$title : $body") }
        // The terms are shown last, in the small body style.
        Text(page.terms, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The text of a PlayBillingGateway message code.
 */
internal fun billingMessageText(code: String, language: AppLanguage): String = when {
    // Branches are tried in order and the first match wins. A code matching none of them falls to
    // the generic error, which shows the raw code.
    code == "purchase_verified" -> pick(language, "Achat confirmé. Merci !", "Purchase confirmed. Thank you!", "Compra confirmada. ¡Gracias!")
    code == "purchase_canceled" -> pick(language, "Achat annulé.", "Purchase cancelled.", "Compra cancelada.")
    code == "purchase_pending" -> pick(language, "Paiement en attente dans Google Play.", "Payment pending in Google Play.", "Pago pendiente en Google Play.")
    // Two codes share one message: the purchase is not enabled, and a report restore is
    // unavailable.
    code == "purchase_not_enabled" || code == "restore_report_unavailable" ->
        pick(language, "Cet achat n’est pas proposé pour le moment.", "This purchase is not available right now.", "Esta compra no está disponible por ahora.")
    // The prefix test catches every setup code, such as "billing_setup_3", so new setup codes need
    // no new branch.
    code == "product_not_ready" || code == "billing_not_ready" || code == "product_catalog_incomplete" || code.startsWith("billing_setup_") ->
        pick(language, "Google Play n’est pas prêt. Réessaie dans un instant.", "Google Play is not ready. Try again in a moment.", "Google Play no está listo. Inténtalo en un momento.")
    // This code arises when a Plus upgrade is tried without an active Essential subscription.
    code == "prorated_upgrade_not_ready" ->
        pick(language, "Le passage à Plus demande un abonnement Essentiel actif.", "Upgrading to Plus needs an active Essential subscription.", "Pasar a Plus requiere una suscripción Esencial activa.")
    // The text promises a later check but triggers none here.
    code == "server_verification_failed" ->
        pick(language, "L’achat n’a pas pu être vérifié. Il sera vérifié à nouveau plus tard.", "The purchase could not be verified. It will be checked again later.", "No se pudo verificar la compra. Se verificará de nuevo más tarde.")
    // An unknown product and both mismatch codes all show the same account-mismatch text.
    code == "unknown_product" || code == "account_mismatch" || code == "report_mismatch" ->
        pick(language, "Cet achat ne correspond pas à ton compte.", "This purchase does not match your account.", "Esta compra no corresponde a tu cuenta.")
    // Both ambiguous-offer codes are reported as a misconfigured offer.
    code == "subscription_offer_ambiguous" || code == "one_time_offer_ambiguous" ->
        pick(language, "Cette offre est mal configurée.", "This offer is misconfigured.", "Esta oferta está mal configurada.")
    else -> pick(language, "Google Play a renvoyé une erreur ($code).", "Google Play returned an error ($code).", "Google Play devolvió un error ($code).")
}

/**
 * The referral programme: opening the panel loads the dashboard; a member not yet enrolled can
 * enrol, and an open panel can be refreshed.
 */
@Composable
private fun ReferralPanel(
    lang: AppLanguage,
    language: MutableState<AppLanguage>,
    tokens: MobileTokens,
    mobileApi: SecureMobileApiClient,
    mobileTokens: MutableState<MobileTokens?>,
    affiliateOpen: MutableState<Boolean>,
    affiliateDashboard: MutableState<MobileReferralDashboard?>,
    affiliateBusy: MutableState<Boolean>,
    affiliateError: MutableState<String>,
) {
    // Each load and enrolment runs in this scope, so it stops if the panel leaves the composition.
    val scope = rememberCoroutineScope()
    // Used to open the share link when it is tapped.
    val uriHandler = LocalUriHandler.current
    // Computed in the current language and captured by every handler below as the single failure
    // text.
    val unavailable = pick(lang, "Le programme est indisponible pour le moment.", "The programme is unavailable right now.", "El programa no está disponible por ahora.")
    // The card keeps the "referral-panel" test tag whether the panel is open or closed.
    Card(Modifier.fillMaxWidth().testTag("referral-panel")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is shown in both the open and the closed state.
            Text(pick(lang, "Programme de parrainage", "Referral programme", "Programa de referidos"), fontWeight = FontWeight.Bold)
            // While closed, the panel shows only the open button; the dashboard state is kept, but
            // a fresh load replaces it on every opening.
            if (!affiliateOpen.value) {
                // Marks the panel open and busy and clears the error first, so the open layout
                // appears at once. The load then runs on IO. Success stores the dashboard, failure
                // shows the unavailable text, and busy is cleared in both cases.
                TextButton(onClick = {
                    affiliateOpen.value = true
                    affiliateBusy.value = true
                    affiliateError.value = ""
                    scope.launch {
                        // The load returns a Result, so its failures arrive through onFailure
                        // rather than as exceptions.
                        withContext(Dispatchers.IO) { loadReferralDashboard(mobileApi, tokens.accessToken) }
                            .onSuccess { affiliateDashboard.value = it }
                            .onFailure { affiliateError.value = unavailable }
                        // Runs after success or failure, so the buttons become enabled again
                        // either way.
                        affiliateBusy.value = false
                    }
                }) { Text(pick(lang, "Ouvrir le programme", "Open the programme", "Abrir el programa")) }
                // Ends the column early, so nothing below is drawn while the panel is closed.
                return@Column
            }
            // Null until a load succeeds; a failed first load leaves it null, and only the buttons
            // below are drawn.
            val dashboard = affiliateDashboard.value
            // Each optional field of the dashboard is drawn only when it is not null.
            if (dashboard != null) {
                // The status is always present once a dashboard has loaded.
                Text(dashboard.programStatus)
                // The commission rate is shown only when the dashboard carries it.
                dashboard.commissionRateLabel?.let { Text(it) }
                // The code gets its own test tag so it can be found without matching the
                // translated prefix.
                dashboard.referralCode?.let { Text(pick(lang, "Ton code : $it", "Your code: $it", "Tu código: $it"), modifier = Modifier.testTag("referral-code")) }
                // runCatching swallows the failure when no app can open the link.
                dashboard.shareUrl?.let { url -> TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) { Text(url) } }
                // Amounts that are null are skipped. The others are formatted with two decimals in
                // the default locale followed by the currency, so 12.5 reads "Approved : 12.50"
                // plus the currency, or "12,50" in a French locale.
                listOf(
                    pick(lang, "En attente", "Pending", "Pendiente") to dashboard.pendingAmount,
                    pick(lang, "Approuvé", "Approved", "Aprobado") to dashboard.approvedAmount,
                    pick(lang, "Versé", "Paid", "Pagado") to dashboard.paidAmount,
                ).forEach { (label, amount) -> amount?.let { Text("$label : %.2f ${dashboard.currency}".format(it)) } }
                // The basis and approval labels are joined with a middle dot in the small body
                // style.
                dashboard.commissionPolicy?.let { Text("${it.basisLabel} · ${it.approvalLabel}", style = MaterialTheme.typography.bodySmall) }
            }
            // Shown when the dashboard is null or not enrolled, unless enrolment is explicitly
            // disabled. A null dashboard shows the button, enrolled=true hides it, and
            // enrolled=false with enrollmentEnabled=false hides it.
            if (dashboard?.enrolled != true && dashboard?.enrollmentEnabled != false) {
                // Disabled while any referral load or enrolment is running, because all of them
                // share one busy flag.
                Button(onClick = {
                    affiliateBusy.value = true
                    scope.launch {
                        // Returns a dashboard or null. A null result keeps the old dashboard,
                        // while a returned one replaces it even when it still says not enrolled.
                        val enrolled = withContext(Dispatchers.IO) { enrollAndLoadReferralDashboard(mobileApi, tokens.accessToken) }
                        // Keeps the previous dashboard on screen when enrolment returns nothing.
                        if (enrolled != null) affiliateDashboard.value = enrolled
                        // The error is cleared only when the result confirms enrolment; both null
                        // and enrolled=false show the unavailable text.
                        affiliateError.value = if (enrolled?.enrolled == true) "" else unavailable
                        // Cleared after every enrolment attempt, whatever its result.
                        affiliateBusy.value = false
                    }
                }, enabled = !affiliateBusy.value) { Text(pick(lang, "M’inscrire", "Enrol me", "Inscribirme")) }
            }
            // Marks the panel busy, then hands every referral state to the refresh helper.
            TextButton(onClick = {
                affiliateBusy.value = true
                scope.launch {
                    // Only a thrown exception is handled here, by resetting busy and showing the
                    // unavailable text. On a normal return, this code changes no state itself.
                    runCatching {
                        // Gets the states themselves rather than their values, so the helper can
                        // write to them directly.
                        refreshAffiliateDashboard(
                            tokens.accessToken, mobileApi, mobileTokens, affiliateOpen, affiliateDashboard,
                            affiliateBusy, language, affiliateError
                        )
                    }.onFailure {
                        // Re-enables the buttons that the failed refresh left disabled.
                        affiliateBusy.value = false
                        // Uses the same text as the other referral failures.
                        affiliateError.value = unavailable
                    }
                }
            }, enabled = !affiliateBusy.value) { Text(pick(lang, "Actualiser", "Refresh", "Actualizar")) }
            // One error line serves loading, enrolment and refresh.
            if (affiliateError.value.isNotBlank()) Text(affiliateError.value, color = MaterialTheme.colorScheme.error)
            // Closing keeps the dashboard and the error, but the next opening loads the dashboard
            // again.
            TextButton(onClick = { affiliateOpen.value = false }) { Text(pick(lang, "Fermer", "Close", "Cerrar")) }
        }
    }
}

/**
 * App language, the daily key reminder and its time, the evening review, Sunday invitations and
 * the mood check-in.
 */
@Composable
private fun SettingsCard(language: MutableState<AppLanguage>, engagement: HomeEngagementStore, member: MobileMember) {
    // Every preference below is read and written through this context.
    val context = LocalContext.current
    // The chips and labels use this snapshot; writes go through the language state.
    val lang = language.value
    // Read once when first composed; after that, the switch handler and the permission callback
    // keep it current.
    var reminder by remember { mutableStateOf(DailyKeyNotificationScheduler.isEnabled(context)) }
    // Once the permission is answered, the switch shows whether the daily key is on.
    val notificationPermission = rememberNotificationPermission { reminder = DailyKeyNotificationScheduler.isEnabled(context) }
    // Minutes since midnight, in the range 0 to 1439, read once from the scheduler.
    val minutes = remember { mutableIntStateOf(DailyKeyNotificationScheduler.reminderMinutes(context)) }
    // Read once; the switch below updates both this value and the stored setting.
    var evening by remember { mutableStateOf(EveningReview.enabled(context)) }
    // Keyed on the member id, so it is re-read when another member signs in. It is on only when
    // the stored "invite_member" value equals this member's id, so a value saved for someone else
    // reads as off.
    var invitations by remember(member.id) {
        mutableStateOf(context.getSharedPreferences("mykey_notifications", android.content.Context.MODE_PRIVATE).getString("invite_member", null) == member.id)
    }
    // Today's mood from the engagement store, or whatever it returns when none was recorded.
    var mood by remember { mutableStateOf(engagement.moodForToday()) }
    // Replaced by the count that recordMood returns after each choice.
    var checkIns by remember { mutableIntStateOf(engagement.checkInCount()) }
    // The card carries the "settings" test tag.
    Card(Modifier.fillMaxWidth().testTag("settings")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The card title follows the current language.
            Text(pick(lang, "Réglages", "Settings", "Ajustes"), fontWeight = FontWeight.Bold)
            // The language chips sit in a single row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The engagement store saves the choice before the shared state changes, and that
                // change recomposes every tab. The chip labels are the enum names, untranslated.
                AppLanguage.entries.forEach { option ->
                    FilterChip(
                        selected = option == lang,
                        onClick = {
                            engagement.setLanguage(option)
                            language.value = option
                        },
                        label = { Text(option.name) }
                    )
                }
            }
            // The switch flips before any scheduling happens. Turning it on goes through the
            // permission-aware helper, whose callback re-reads isEnabled and can turn it back off.
            // Turning it off disables the schedule directly.
            SettingSwitch(pick(lang, "Ma clé du jour", "My daily key", "Mi clave del día"), reminder) { on ->
                reminder = on
                // Only the on path needs the permission launcher.
                if (on) enableDailyKey(context, notificationPermission) else DailyKeyNotificationScheduler.disable(context)
            }
            // The time controls are shown only while the daily key is on.
            if (reminder) {
                // The time row holds the minus button, the current time and the plus button.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Wraps below midnight, because mod returns a non-negative result: 0 - 15
                    // gives 1425, which reads "23:45". Each step is saved at once.
                    TextButton(onClick = {
                        minutes.intValue = (minutes.intValue - 15).mod(24 * 60)
                        DailyKeyNotificationScheduler.setTime(context, minutes.intValue)
                    }) { Text("−15 min") }
                    // Splits minutes into hours and minutes, so 495 reads "08:15".
                    Text("%02d:%02d".format(minutes.intValue / 60, minutes.intValue % 60), modifier = Modifier.testTag("reminder-time"))
                    // Wraps past midnight: 1435 + 15 = 1450, and 1450 mod 1440 is 10, which reads
                    // "00:10".
                    TextButton(onClick = {
                        minutes.intValue = (minutes.intValue + 15).mod(24 * 60)
                        DailyKeyNotificationScheduler.setTime(context, minutes.intValue)
                    }) { Text("+15 min") }
                }
            }
            // The state changes first, then the stored setting.
            SettingSwitch(pick(lang, "Mon bilan du soir", "My evening review", "Mi balance de la noche"), evening) { on ->
                evening = on
                // The evening review reads and writes its own setting, apart from the daily key.
                EveningReview.enable(context, on)
            }
            // Saved through the scheduler, while the starting value above comes from the
            // preferences file directly.
            SettingSwitch(pick(lang, "Invitations du dimanche", "Sunday invitations", "Invitaciones del domingo"), invitations) { on ->
                invitations = on
                // Changes only the invitations setting; the daily key schedule is left as it is.
                DailyKeyNotificationScheduler.setInvitations(context, on)
            }
            // The mood question is shown above the chips in every state.
            Text(pick(lang, "Comment te sens-tu aujourd’hui ?", "How do you feel today?", "¿Cómo te sientes hoy?"))
            // The mood chips are stacked in a column, 2 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A tap records the mood, takes the returned day count, and then marks the chip;
                // tapping the selected mood records it again.
                CheckInMood.entries.forEach { option ->
                    FilterChip(
                        selected = mood == option,
                        onClick = {
                            checkIns = engagement.recordMood(option)
                            mood = option
                        },
                        label = { Text(moodLabel(option, lang)) }
                    )
                }
            }
            // The text is rebuilt from the count after every tap, in the current language.
            Text(pick(lang, "$checkIns jour(s) de check-in", "$checkIns check-in day(s)", "$checkIns día(s) de check-in"), modifier = Modifier.testTag("check-in-count"))
        }
    }
}

/**
 * Shows a labelled switch that stretches across the row.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label sits on the left and the switch on the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // The label is already translated by the caller.
        Text(label)
        // The test tag is the translated label, so the tag changes with the language.
        Switch(checked, onChange, Modifier.testTag(label))
    }
}

/**
 * Written as an exhaustive when with no else branch, so adding a CheckInMood entry fails to
 * compile until it gets a label here.
 */
private fun moodLabel(mood: CheckInMood, language: AppLanguage): String = when (mood) {
    // Each mood maps to its own label in the three languages.
    CheckInMood.CALM -> pick(language, "Calme", "Calm", "Tranquilo")
    CheckInMood.MOTIVATED -> pick(language, "Motivé", "Motivated", "Motivado")
    // The QUESTIONING label.
    CheckInMood.QUESTIONING -> pick(language, "En questionnement", "Questioning", "Con dudas")
    // The PRESSURED label.
    CheckInMood.PRESSURED -> pick(language, "Sous pression", "Under pressure", "Bajo presión")
    // The last entry; a new entry needs a branch after it.
    CheckInMood.TIRED -> pick(language, "Fatigué", "Tired", "Cansado")
}
