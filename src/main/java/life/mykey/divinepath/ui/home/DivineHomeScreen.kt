package life.mykey.divinepath.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.auth.GoogleAuthManager
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.ProductEntitlement
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.ui.theme.Ivory

/**
 * The app's root: restores a saved session at start, then shows the signed-out flow or the
 * member area. dailyRequest above 0 opens the daily home on the delivered day, or on the evening
 * review of eveningTarget (member id, report request id, day); onDailyHandled resets both.
 */
@Composable
fun DivineHomeScreen(dailyRequest: Int, eveningTarget: Triple<String, String, String>?, onDailyHandled: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mobileApi = remember { SecureMobileApiClient() }
    val sessionStore = remember(context) { MobileSessionStore(context) }
    val googleAuth = remember(context) { GoogleAuthManager(context) }
    val engagement = remember(context) { HomeEngagementStore(context) }

    val language = remember { mutableStateOf(engagement.language()) }
    val signedOutScreen = remember { mutableStateOf(SignedOutScreen.Welcome) }
    val selectedTab = remember { mutableIntStateOf(0) }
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
    val voiceUsage = remember { mutableStateOf<MobileVoiceUsage?>(null) }

    // Job 1: a saved session opens the member area; a 401 on "me" refreshes the tokens once.
    LaunchedEffect(Unit) {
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
        restoring.value = false
    }
    // The forecast numbers the home and the notifications use belong to the member shown.
    LaunchedEffect(mobileMember.value?.id) {
        val member = mobileMember.value ?: return@LaunchedEffect
        cachedDays.value = DailyKeyNotificationScheduler.memberDays(
            context, member.id, member.entitlementSnapshot().owns(ProductEntitlement.ANNUAL_FORECASTS)
        )
    }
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
        if (member == null || tokens == null) {
            if (restoring.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                SignedOutFlow(language.value, signedOutScreen, googleAuth.isConfigured())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (selectedTab.intValue) {
                        0 -> Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(20.dp)
                        ) {
                            MemberDailyHome(
                                language.value,
                                member.displayName,
                                cachedDays.value,
                                if (dailyRequest > 0 && eveningTarget == null) DailyKeyNotificationScheduler.delivered(context, member.id) else null,
                                DailyKeyNotificationScheduler.themes(context, member.id, language.value),
                                { date, timezone, change ->
                                    loadActionWeek(member, sessionStore, context, mobileTokens, mobileApi, language, mobileMember, date, timezone, change)
                                },
                                eveningTarget?.takeIf { dailyRequest > 0 && it.first == member.id && it.second == member.requestId }?.third,
                                onDailyHandled
                            )
                        }
                        else -> Text(
                            pick(language.value, "Bientôt disponible", "Coming soon", "Próximamente"),
                            Modifier.align(Alignment.Center)
                        )
                    }
                }
                NavigationBar {
                    memberTabs.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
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

private class MemberTab(val fr: String, val en: String, val es: String, val icon: androidx.compose.ui.graphics.vector.ImageVector)

private val memberTabs = listOf(
    MemberTab("Aujourd’hui", "Today", "Hoy", Icons.Filled.Home),
    MemberTab("Bibliothèque", "Library", "Biblioteca", Icons.Filled.Info),
    MemberTab("Assistant", "Assistant", "Asistente", Icons.Filled.Person),
    MemberTab("Compte", "Account", "Cuenta", Icons.Filled.AccountCircle),
)

/**
 * The signed-out screens. Welcome leads to Google sign-in when it is configured, and to Access.
 */
@Composable
private fun SignedOutFlow(language: life.mykey.divinepath.domain.AppLanguage, signedOutScreen: androidx.compose.runtime.MutableState<SignedOutScreen>, googleConfigured: Boolean) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("MY-KEY", style = MaterialTheme.typography.displaySmall)
        Text(
            pick(language, "Ton guide quotidien de numérologie", "Your daily numerology guide", "Tu guía diaria de numerología"),
            style = MaterialTheme.typography.titleLarge
        )
    }
}
