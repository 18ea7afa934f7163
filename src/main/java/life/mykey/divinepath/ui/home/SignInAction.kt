/*
 * Signs a member in with email and password. The login runs on the IO dispatcher, and the state
 * changes run on the caller's context. On success the session goes to openMemberSession, which
 * fills the shared session-store, library, token, member, voice-usage, tab, credential and screen
 * state. On failure the error becomes a message built by signInErrorMessage. The busy flag is
 * cleared after either outcome.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun signInAction(
    authBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    authNotice: MutableState<String>,
    mobileApi: SecureMobileApiClient,
    email: String,
    password: String,
    sessionStore: MobileSessionStore,
    mobileLibrary: MutableState<List<MobileLibraryItem>>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    selectedTab: MutableIntState,
    profileCredential: MutableState<GoogleAuthCredential?>,
    googleProfile: MutableState<Boolean>,
    signedOutScreen: MutableState<SignedOutScreen>,
    language: MutableState<AppLanguage>
) {
    // Clearing both the error and the notice first keeps stale text from an earlier attempt from
    // showing alongside the new result.
    authBusy.value = true
    authError.value = ""
    authNotice.value = ""
    // loginResult returns a Result, so a failed login is handled below by onFailure.
    val signIn = withContext(Dispatchers.IO) {
        loginResult(mobileApi, email, password)
    }
    signIn.onSuccess { session ->
        openMemberSession(
            sessionStore, mobileLibrary, mobileTokens, mobileMember, voiceUsage,
            selectedTab, profileCredential, googleProfile, signedOutScreen, session, 0
        )
    }.onFailure { error ->
        authError.value = signInErrorMessage(error, language.value)
    }
    authBusy.value = false
}
