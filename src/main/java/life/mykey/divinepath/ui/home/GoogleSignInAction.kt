/*
 * Runs a Google sign-in from the signed-out screens. It marks the flow busy, obtains a credential
 * from the Google auth manager, and exchanges it for a session through requestGoogleAuth on the IO
 * dispatcher. It then writes the outcome into Compose state that it shares with the UI. On success
 * it passes the session to openMemberSession and shows a toast. On failure it maps two API codes
 * to screen switches and every other error to a localized message in authError. The toast and the
 * state writes run in the caller's context after withContext returns, so run() needs a Looper
 * thread such as the main thread.
 */
package life.mykey.divinepath.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.auth.GoogleAuthManager
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Lancement de la connexion Google depuis l'écran de démarrage, et gestion de
 * ses trois issues possibles : session ouverte (ouvre l'application), compte
 * Google à lier (amorce la connexion par mot de passe), ou profil manquant
 * (mène au formulaire d'inscription).
 */
internal class GoogleSignInAction(
    private val googleBusy: MutableState<Boolean>,
    private val authError: MutableState<String>,
    private val googleAuth: GoogleAuthManager,
    private val mobileApi: SecureMobileApiClient,
    private val language: MutableState<AppLanguage>,
    private val context: Context,
    private val sessionStore: MobileSessionStore,
    private val mobileLibrary: MutableState<List<MobileLibraryItem>>,
    private val mobileTokens: MutableState<MobileTokens?>,
    private val mobileMember: MutableState<MobileMember?>,
    private val voiceUsage: MutableState<MobileVoiceUsage?>,
    private val selectedTab: MutableIntState,
    private val profileCredential: MutableState<GoogleAuthCredential?>,
    private val googleProfile: MutableState<Boolean>,
    private val signedOutScreen: MutableState<SignedOutScreen>,
    private val loginEmailHint: MutableState<String>,
    private val googlePasswordRequired: MutableState<Boolean>,
) {
    /**
     * Only the backend exchange leaves the caller's dispatcher; signIn and all result handling
     * stay where run() was called.
     */
    suspend fun run() {
        googleBusy.value = true
        // Clears any earlier message so that it does not stay on screen during the new attempt.
        authError.value = ""
        // The credential is declared outside runCatching so the failure handler can still reach
        // it. It stays null if signIn itself throws.
        var credential: GoogleAuthCredential? = null
        runCatching {
            val account = googleAuth.signIn()
            // The account is stored before the network call, so a link-required or
            // profile-required rejection from the backend still has the Google email and token.
            credential = account
            withContext(Dispatchers.IO) {
                // The value of this call becomes the session handed to onSuccess; any exception it
                // throws goes to onFailure.
                requestGoogleAuth(mobileApi, account, language)
            }
        }
            .onSuccess { session ->
                openMemberSession(
                    sessionStore = sessionStore,
                    mobileLibrary = mobileLibrary,
                    mobileTokens = mobileTokens,
                    mobileMember = mobileMember,
                    voiceUsage = voiceUsage,
                    selectedTab = selectedTab,
                    profileCredential = profileCredential,
                    googleProfile = googleProfile,
                    signedOutScreen = signedOutScreen,
                    session = session,
                    0,
                )
                // Confirms the sign-in in one of the three translations, chosen by the current
                // language.
                Toast.makeText(
                    context,
                    pick(
                        language.value,
                        "Connexion à MY-KEY réussie avec Google",
                        "Signed in to MY-KEY with Google",
                        "Sesión iniciada en MY-KEY con Google",
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
            .onFailure { signInError ->
                authError.value = if (signInError is MobileApiException) {
                    // Both recoverable codes set authError to "", so no error text shows while the
                    // screen changes.
                    when (signInError.apiCode) {
                        "mdpf_mobile_google_link_required" -> {
                            // Compte Google à lier : connexion par mot de passe,
                            // avec l'e-mail Google pré-rempli.
                            loginEmailHint.value = credential?.email.orEmpty()
                            // If the credential or its email is null, orEmpty() leaves the login
                            // email hint as "".
                            googlePasswordRequired.value = true
                            signedOutScreen.value = SignedOutScreen.Login
                            ""
                        }
                        "mdpf_mobile_google_profile_required" -> {
                            // Compte Google sans profil : on mène l'utilisateur au
                            // formulaire d'inscription MY-KEY.
                            profileCredential.value = credential
                            // The credential is kept in profileCredential so the onboarding form
                            // can still use this Google sign-in once the profile is filled in.
                            googleProfile.value = true
                            signedOutScreen.value = SignedOutScreen.Onboarding
                            ""
                        }
                        else -> pick(
                            language.value,
                            "La connexion Google n’a pas abouti",
                            "Google sign-in did not complete",
                            "El acceso con Google no se completó",
                        )
                    }
                } else {
                    // Covers every exception that is not a MobileApiException, including one
                    // thrown by signIn and a cancellation caught by runCatching.
                    pick(
                        language.value,
                        "La connexion Google a été annulée ou interrompue",
                        "Google sign-in was cancelled or interrupted",
                        "El acceso con Google fue cancelado o interrumpido",
                    )
                }
            }
        // Runs after whichever branch handled the result, so the busy flag is cleared whether the
        // attempt succeeded or failed.
        googleBusy.value = false
    }
}
