/*
 * Keeps the whole app's state, signed out and signed in, as remembered values in one composable
 * and hands them down to SignedOutFlow and the four member tabs. At start it restores saved tokens
 * and loads the pricing catalogue. Each time the member or their request id changes, an effect
 * loads that member's notifications, library, forecast days, voice balance, assistant history and
 * report pilot. A Play Billing gateway is then built, and its observed purchases are verified by
 * the server one at a time. Late background results are discarded when mobileTokens has changed in
 * the meantime, as it does on sign-out.
 */
package life.mykey.divinepath.ui.home

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.auth.GoogleAuthManager
import life.mykey.divinepath.billing.PlayBillingGateway
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.ProductEntitlement
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileChatMessage
import life.mykey.divinepath.network.MobileDocument
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.MobileReferralDashboard
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.ReportPlayPilot
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.notifications.EveningReview
import life.mykey.divinepath.reports.reportLanguage
import life.mykey.divinepath.ui.theme.Ivory
import life.mykey.divinepath.voice.RealtimeVoiceClient

/**
 * The app's root: restores a saved session at start, then shows the signed-out flow or the
 * member area. dailyRequest above 0 opens the daily home on the delivered day, or on the evening
 * review of eveningTarget (member id, report request id, day); onDailyHandled resets both.
 */
@Composable
fun DivineHomeScreen(dailyRequest: Int, eveningTarget: Triple<String, String, String>?, onDailyHandled: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A lifecycle is found only when the context itself is a LifecycleOwner, such as a
    // ComponentActivity; otherwise it is null and no resume observer is added.
    val lifecycle = LocalContext.current.let { it as? LifecycleOwner }?.lifecycle
    // The API client is created once per screen instance; the stores and the auth manager below
    // are rebuilt only if the context changes.
    val mobileApi = remember { SecureMobileApiClient() }
    val sessionStore = remember(context) { MobileSessionStore(context) }
    val googleAuth = remember(context) { GoogleAuthManager(context) }
    val engagement = remember(context) { HomeEngagementStore(context) }

    // The language is read from engagement once, at first composition; later changes live only in
    // this state.
    val language = remember { mutableStateOf(engagement.language()) }
    val signedOutScreen = remember { mutableStateOf(SignedOutScreen.Welcome) }
    // Tab indexes follow memberTabs: 0 Today, 1 Library, 2 Assistant, and any other value shows
    // Account.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Starts true, so a spinner shows instead of briefly flashing the sign-in screen before the
    // saved session has been checked.
    val restoring = remember { mutableStateOf(true) }
    val authBusy = remember { mutableStateOf(false) }
    val googleBusy = remember { mutableStateOf(false) }
    val registrationBusy = remember { mutableStateOf(false) }
    val authError = remember { mutableStateOf("") }
    val authNotice = remember { mutableStateOf("") }
    val loginEmailHint = remember { mutableStateOf("") }
    val googlePasswordRequired = remember { mutableStateOf(false) }
    val googleProfile = remember { mutableStateOf(false) }
    val profileCredential = remember { mutableStateOf<GoogleAuthCredential?>(null) }
    val registrationChallenge = remember { mutableStateOf<MobileRegistrationChallenge?>(null) }
    val passwordResetChallenge = remember { mutableStateOf<MobilePasswordResetChallenge?>(null) }

    val mobileTokens = remember { mutableStateOf<MobileTokens?>(null) }
    val mobileMember = remember { mutableStateOf<MobileMember?>(null) }
    val mobileLibrary = remember { mutableStateOf<List<MobileLibraryItem>>(emptyList()) }
    val cachedDays = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    val documentBusy = remember { mutableStateOf(false) }
    val documentError = remember { mutableStateOf("") }
    val documentType = remember { mutableStateOf("") }
    val openedDocument = remember { mutableStateOf<MobileDocument?>(null) }

    val assistantMessages = remember { mutableStateOf<List<MobileChatMessage>>(emptyList()) }
    val assistantError = remember { mutableStateOf("") }
    val assistantRemaining = remember { mutableIntStateOf(0) }
    val assistantBusy = remember { mutableStateOf(false) }
    // A fresh random conversation id is made for each screen instance.
    val conversationId = remember { mutableStateOf(UUID.randomUUID().toString()) }

    val voiceClient = remember { mutableStateOf<RealtimeVoiceClient?>(null) }
    val voiceBusy = remember { mutableStateOf(false) }
    val voiceState = remember { mutableStateOf(VoiceState.Ready) }
    val voiceUsage = remember { mutableStateOf<MobileVoiceUsage?>(null) }
    val voiceError = remember { mutableStateOf<String?>(null) }
    val voiceElapsed = remember { mutableIntStateOf(0) }
    val voiceRemaining = remember { mutableIntStateOf(0) }
    val outputLevel = remember { mutableStateOf(0f) }
    val voiceLaunchListMentioned = remember { mutableStateOf(false) }

    val pricingCatalog = remember { mutableStateOf(PricingCatalog.loading()) }
    val reportPilotOffer = remember { mutableStateOf<ReportPlayPilot?>(null) }
    // The member whose report pilot has been asked for; Play Billing waits for it.
    val pilotMember = remember { mutableStateOf<String?>(null) }
    val billingGateway = remember { mutableStateOf<PlayBillingGateway?>(null) }
    val billingReady = remember { mutableStateOf(false) }
    val billingMessage = remember { mutableStateOf("") }
    val billingBusy = remember { mutableStateOf(false) }
    val pendingPlayPurchases = remember { mutableStateOf<List<PlayBillingGateway.ObservedPurchase>>(emptyList()) }

    val pilotBusy = remember { mutableStateOf(false) }
    val pilotMessage = remember { mutableStateOf<String?>(null) }
    val pendingKind = remember { mutableStateOf<String?>(null) }
    val pendingMember = remember { mutableStateOf<String?>(null) }
    val pendingReport = remember { mutableStateOf<String?>(null) }
    val topUpBeforeCheckout = remember { mutableStateOf<Int?>(null) }
    val visibleOffers = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    val affiliateOpen = remember { mutableStateOf(false) }
    val affiliateDashboard = remember { mutableStateOf<MobileReferralDashboard?>(null) }
    val affiliateBusy = remember { mutableStateOf(false) }
    val affiliateError = remember { mutableStateOf("") }

    // Back from a hosted checkout or a direct offer: the member is fetched again, so new
    // entitlements and top-up seconds show, and the pending purchase is settled.
    fun settlePendingCheckout() {
        // Returns at once when there are no tokens, when no non-blank purchase kind is pending, or
        // when the pending purchase belongs to a member other than the one shown.
        val tokens = mobileTokens.value ?: return
        val kind = pendingKind.value?.takeIf { it.isNotBlank() } ?: return
        if (pendingMember.value != mobileMember.value?.id) return
        scope.launch {
            withContext(Dispatchers.IO) { fetchMember(mobileApi, tokens.accessToken) }.onSuccess { member ->
                if (mobileTokens.value != tokens) return@onSuccess
                // The refetched member replaces the shown one, so new entitlements take effect
                // without signing in again.
                mobileMember.value = member
                member.voiceUsage?.let { voiceUsage.value = it }
                val before = topUpBeforeCheckout.value
                val after = member.voiceUsage?.topupRemainingSeconds
                // Most kinds clear on the first successful fetch. A voice_topup clears only when
                // the top-up seconds have risen: 600 before and 600 after keeps it pending for the
                // next resume, while 600 then 1200 clears it. A null on either side also keeps it
                // pending.
                if (kind != "voice_topup" || (before != null && after != null && after > before)) {
                    pendingKind.value = null
                    pendingMember.value = null
                    pendingReport.value = null
                    topUpBeforeCheckout.value = null
                }
            }
        }
    }
    // The activity result itself is ignored; any return from the hosted checkout triggers the same
    // settlement as a resume.
    val hostedCheckout = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        settlePendingCheckout()
    }

    // A saved session opens the member area; a 401 on "me" refreshes the tokens once.
    LaunchedEffect(Unit) {
        // Runs once, when the screen enters composition; loading from disk and restoring from the
        // network both happen off the main thread.
        val saved = withContext(Dispatchers.IO) { loadSavedTokens(sessionStore) }
        if (saved != null) {
            withContext(Dispatchers.IO) { restoreSession(saved, mobileApi) }
                .onSuccess { session ->
                    openMemberSession(
                        sessionStore, mobileLibrary, mobileTokens, mobileMember, voiceUsage,
                        selectedTab, profileCredential, googleProfile, signedOutScreen, session, 0
                    )
                }
                .onFailure { error ->
                    // Tokens the server no longer accepts are dropped; a network failure keeps them for next time.
                    if ((error as? MobileApiException)?.status == 401) withContext(Dispatchers.IO) { sessionStore.clear() }
                }
        }
        // Cleared whatever the outcome, whether there were no saved tokens, the restore failed or
        // the session opened, so either the member area or the signed-out flow replaces the
        // spinner.
        restoring.value = false
    }
    // The catalogue is loaded once; when it arrives, the change rebuilds the billing gateway
    // through the DisposableEffect keys below.
    LaunchedEffect(Unit) { pricingCatalog.value = withContext(Dispatchers.IO) { loadPricingCatalog() } }
    // What belongs to the member shown: notifications, forecast numbers, library, voice balance,
    // assistant history and the report pilot.
    LaunchedEffect(mobileMember.value?.id, mobileMember.value?.requestId) {
        // A change of member or request id cancels a run still in progress and starts a new one.
        val member = mobileMember.value ?: return@LaunchedEffect
        val tokens = mobileTokens.value ?: return@LaunchedEffect
        val entitlements = member.entitlementSnapshot()
        // Forecast days are used only when the member owns ANNUAL_FORECASTS.
        val eligible = entitlements.owns(ProductEntitlement.ANNUAL_FORECASTS)
        EveningReview.bind(context, member.id, member.requestId)
        // The member is marked as a free reader for the scheduler when they do not own
        // FULL_REPORT.
        DailyKeyNotificationScheduler.setFreeReader(context, !entitlements.owns(ProductEntitlement.FULL_REPORT))
        // Days already stored show at once, before any network call finishes.
        cachedDays.value = DailyKeyNotificationScheduler.memberDays(context, member.id, eligible)
        val library = withContext(Dispatchers.IO) { loadLibrary(mobileApi, tokens) }
        // A null library, from a failed load, keeps the list already shown.
        if (library != null) mobileLibrary.value = library
        val forecastItem = library?.firstOrNull { it.type == "annual_forecasts" }
        if (eligible && forecastItem != null) {
            withContext(Dispatchers.IO) { loadForecast(mobileApi, tokens, forecastItem) }?.let { document ->
                val days = document.daily.flatMap { it.days }.filter { it.number in 1..9 }
                // Dates map to numbers and to themes; with associate, a date that appears twice
                // keeps its last entry.
                DailyKeyNotificationScheduler.saveDays(
                    context, member.id, days.associate { it.date to it.number },
                    reportLanguage(document.title, language.value), days.associate { it.date to it.theme }
                )
                // The days are read back from the scheduler after saving, so the screen shows
                // exactly what was stored.
                cachedDays.value = DailyKeyNotificationScheduler.memberDays(context, member.id, eligible)
            }
        }
        // The voice balance is applied only if the tokens are still the ones the request was made
        // with, so a sign-out during the call leaves nothing behind.
        withContext(Dispatchers.IO) { loadLatestVoice(mobileApi, tokens, member, voiceUsage.value) }
            .onSuccess { if (mobileTokens.value == tokens) voiceUsage.value = it }
        withContext(Dispatchers.IO) { loadAssistantResult(mobileApi, tokens, member) }.onSuccess { history ->
            if (mobileTokens.value == tokens) {
                assistantMessages.value = history.messages
                assistantRemaining.intValue = history.remaining
            }
        }
        // The offer is stored before pilotMember, so the billing gateway built for this member is
        // created with its pilot, even when that pilot is null.
        reportPilotOffer.value = withContext(Dispatchers.IO) { reportPilot(mobileApi, tokens.accessToken, member.requestId) }
        pilotMember.value = member.id
    }
    // Play Billing runs while a member is signed in and their report pilot is known, rebuilt when
    // the catalogue or the pilot changes.
    DisposableEffect(mobileMember.value?.id, pricingCatalog.value, reportPilotOffer.value, pilotMember.value) {
        // Each gateway reports through its own scope, cancelled when it is discarded, so its late
        // callbacks are ignored.
        val gatewayScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
        // A gateway is built only once the pilot has been loaded for the member shown; until then
        // billingGateway is null.
        val gateway = mobileMember.value?.takeIf { it.id == pilotMember.value }?.let {
            PlayBillingGateway(
                context, pricingCatalog.value, it.id,
                BillingListener(gatewayScope, billingReady, billingMessage, pendingPlayPurchases, billingBusy),
                reportPilotOffer.value
            )
        }
        billingGateway.value = gateway
        // A new gateway is not ready until it says so.
        billingReady.value = false
        // Only a non-null gateway is connected, and billingReady stays false until the listener
        // reports readiness.
        gateway?.connect()
        val disposable = PlayBillingGatewayDisposable(gateway)
        // The scope is cancelled before the gateway is disposed, so callbacks fired during
        // teardown are ignored.
        onDispose {
            gatewayScope.cancel()
            disposable.dispose()
        }
    }
    // Each observed purchase is verified by the server before Play acknowledges or consumes it.
    LaunchedEffect(pendingPlayPurchases.value) {
        // Only the first purchase is handled per run. Removing it at the end changes this effect's
        // key, so with purchases A and B the effect handles A, then runs again for B.
        val purchase = pendingPlayPurchases.value.firstOrNull() ?: return@LaunchedEffect
        // With no tokens the purchase stays in the list until the key changes again.
        val tokens = mobileTokens.value ?: return@LaunchedEffect
        // The member state is passed to the verifier along with the token and the purchase.
        val verified = withContext(Dispatchers.IO) { verifyPurchase(mobileApi, tokens.accessToken, purchase, mobileMember) }
        verified.onSuccess { member ->
            mobileMember.value = member
            member.voiceUsage?.let { voiceUsage.value = it }
            // A bought report shows in the library at once.
            withContext(Dispatchers.IO) { loadLibrary(mobileApi, tokens) }?.let { mobileLibrary.value = it }
        }
        // The gateway is told the server's verdict on success and on failure alike, so Play is
        // never left waiting on this purchase.
        billingGateway.value?.completeServerVerification(purchase.purchaseToken, verified.isSuccess)
        // The purchase is removed by token rather than by position, because the list may have
        // gained entries while verification ran.
        pendingPlayPurchases.value = pendingPlayPurchases.value.filterNot { it.purchaseToken == purchase.purchaseToken }
    }
    DisposableEffect(lifecycle) {
        // Settling on every resume also covers returns that do not come back through the
        // hostedCheckout launcher.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) settlePendingCheckout() }
        lifecycle?.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // Keyed on the client, so the previous client's disposable runs when a new one is set or when
    // the screen leaves.
    DisposableEffect(voiceClient.value) { RealtimeVoiceClientDisposable(voiceClient.value) }
    // A notification tap that arrives while the session is still being restored takes effect once the member is set.
    LaunchedEffect(dailyRequest, mobileMember.value?.id) {
        if (dailyRequest > 0 && mobileMember.value != null) selectedTab.intValue = 0
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Ivory)
            .safeDrawingPadding()
    ) {
        val member = mobileMember.value
        val tokens = mobileTokens.value
        // Both the member and the tokens are needed for the member area; either one missing shows
        // the signed-out side.
        if (member == null || tokens == null) {
            if (restoring.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                SignedOutFlow(
                    language, signedOutScreen, googleAuth, mobileApi, sessionStore, authBusy, googleBusy,
                    registrationBusy, authError, authNotice, loginEmailHint, googlePasswordRequired, googleProfile,
                    profileCredential, registrationChallenge, passwordResetChallenge, mobileLibrary, mobileTokens,
                    mobileMember, voiceUsage, selectedTab
                )
            }
        } else {
            // The refresh uses the tokens and member captured at this composition.
            val refreshVoice: () -> Unit = {
                scope.launch { loadVoiceUsage(tokens.accessToken, member.requestId, mobileApi, mobileTokens, voiceUsage) }
            }
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (selectedTab.intValue) {
                        // The delivered day is passed only for a notification request with no
                        // evening target. The review date is passed only when the target's member
                        // and request ids match the member shown, so another member's review never
                        // opens here.
                        0 -> DailyTab(
                            language.value, member, cachedDays.value,
                            if (dailyRequest > 0 && eveningTarget == null) DailyKeyNotificationScheduler.delivered(context, member.id) else null,
                            { date, timezone, change ->
                                loadActionWeek(member, sessionStore, context, mobileTokens, mobileApi, language, mobileMember, date, timezone, change)
                            },
                            eveningTarget?.takeIf { dailyRequest > 0 && it.first == member.id && it.second == member.requestId }?.third,
                            onDailyHandled
                        )
                        // The library list is passed as a value, while the document states are
                        // shared so the tab can change them.
                        1 -> LibraryTab(
                            language, member, tokens, mobileApi, mobileLibrary.value, documentBusy, documentError,
                            documentType, openedDocument, refreshVoice
                        )
                        // The assistant and voice states are shared with the tab, so a running
                        // voice session keeps its state across tab switches.
                        2 -> AssistantTab(
                            language, member, tokens, mobileApi, sessionStore, engagement, mobileTokens, mobileMember,
                            assistantMessages, assistantError, assistantRemaining, assistantBusy, conversationId,
                            voiceClient, voiceBusy, voiceState, voiceUsage, voiceError, voiceElapsed, voiceRemaining,
                            outputLevel, voiceLaunchListMentioned, pricingCatalog.value, refreshVoice
                        )
                        else -> AccountTab(
                            language, engagement, member, tokens, mobileApi, sessionStore, pricingCatalog.value,
                            reportPilotOffer.value, voiceUsage, mobileTokens, mobileMember, billingGateway.value, billingReady.value,
                            billingMessage, billingBusy, pilotBusy, pilotMessage, pendingKind, pendingMember, pendingReport,
                            topUpBeforeCheckout, visibleOffers, hostedCheckout, affiliateOpen, affiliateDashboard,
                            affiliateBusy, affiliateError, context as? Activity, refreshVoice,
                            signOut = {
                                scope.launch {
                                    // signOutSteps clears tokens, library, assistant and voice
                                    // state and resets the screen and tab; the lines after it
                                    // clear what this screen keeps on its own.
                                    signOutSteps(
                                        tokens.accessToken, context, mobileApi, sessionStore, cachedDays, mobileTokens,
                                        mobileMember, mobileLibrary, assistantMessages, assistantError, assistantRemaining,
                                        assistantBusy, voiceClient, voiceBusy, voiceState, voiceUsage, signedOutScreen, selectedTab
                                    )
                                    // The opened document and the affiliate panel are closed so
                                    // they cannot reappear for the next member.
                                    openedDocument.value = null
                                    affiliateOpen.value = false
                                    affiliateDashboard.value = null
                                    // The next person starts from a clean Welcome, with no earlier member's
                                    // sign-in hints, reset in progress, report pilot or billing message.
                                    loginEmailHint.value = ""
                                    googlePasswordRequired.value = false
                                    authNotice.value = ""
                                    passwordResetChallenge.value = null
                                    reportPilotOffer.value = null
                                    // With pilotMember null, the billing effect builds no gateway
                                    // for the next member until their own pilot has loaded.
                                    pilotMember.value = null
                                    billingMessage.value = ""
                                }
                            }
                        )
                    }
                }
                // Items are drawn in memberTabs order, and each index is the selectedTab value its
                // tab uses.
                NavigationBar {
                    memberTabs.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selectedTab.intValue == index,
                            onClick = {
                                // Leaving the daily home hands a notification's day back, so Today opens on today again.
                                if (index != 0 && dailyRequest > 0) onDailyHandled()
                                selectedTab.intValue = index
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(pick(language.value, tab.fr, tab.en, tab.es)) },
                            modifier = Modifier.testTag("tab-$index")
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds one tab's labels in French, English and Spanish, chosen through pick, along with its icon.
 */
private class MemberTab(val fr: String, val en: String, val es: String, val icon: ImageVector)

/**
 * The order here must match the branches of the when in DivineHomeScreen, where the fourth entry
 * falls into the else branch.
 */
private val memberTabs = listOf(
    MemberTab("Aujourd’hui", "Today", "Hoy", Icons.Filled.Home),
    MemberTab("Bibliothèque", "Library", "Biblioteca", Icons.Filled.Info),
    MemberTab("Assistant", "Assistant", "Asistente", Icons.Filled.Person),
    MemberTab("Compte", "Account", "Cuenta", Icons.Filled.AccountCircle),
)
