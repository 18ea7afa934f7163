/*
 * Runs one sign-up attempt and reports every outcome through the Compose state holders it receives
 * instead of returning a value. When no Google profile is active, it requests an email
 * verification challenge on the IO dispatcher, saves it as pending and moves to the verify screen.
 * Otherwise it reuses or obtains a Google credential, exchanges it for a session and passes that
 * session to openMemberSession. API status codes and error codes are turned into localized errors
 * or notices, and some of them redirect to the login screen. The busy flag is set at the start and
 * cleared at the end of both branches.
 */
package life.mykey.divinepath.ui.home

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
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

@Suppress("LongParameterList")
internal suspend fun submitRegistration(
    googleAuth: GoogleAuthManager,
    registrationBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    googleProfile: MutableState<Boolean>,
    profileCredential: MutableState<GoogleAuthCredential?>,
    mobileApi: SecureMobileApiClient,
    birthName: String,
    usedName: String,
    birthDate: String,
    consent: Boolean,
    marketing: Boolean,
    language: MutableState<AppLanguage>,
    sessionStore: MobileSessionStore,
    mobileLibrary: MutableState<List<MobileLibraryItem>>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    selectedTab: MutableIntState,
    signedOutScreen: MutableState<SignedOutScreen>,
    loginEmailHint: MutableState<String>,
    googlePasswordRequired: MutableState<Boolean>,
    authNotice: MutableState<String>,
    email: String,
    password: String,
    registrationChallenge: MutableState<MobileRegistrationChallenge?>
) {
    registrationBusy.value = true
    // Clears any message left from an earlier attempt, so a successful submit shows no stale
    // error.
    authError.value = ""
    // Email and password path. It ends with its own return, so the Google code below runs only
    // when googleProfile is true.
    if (!googleProfile.value) {
        val result = withContext(Dispatchers.IO) {
            // Wrapping the call in runCatching inside withContext collects thrown exceptions and a
            // failed request into one Result, which is then handled back on the caller's
            // dispatcher.
            runCatching {
                // getOrThrow rethrows the request's failure so the surrounding runCatching catches
                // it together with any other exception.
                RegistrationChallengeRequest(
                    mobileApi = mobileApi,
                    birthName = birthName,
                    usedName = usedName,
                    birthDate = birthDate,
                    email = email,
                    password = password,
                    consent = consent,
                    marketing = marketing,
                    language = language
                ).run().getOrThrow()
            }
        }
        // The token, email and expiry are stored under the "register" kind before the screen
        // switches to verification with the challenge.
        result.onSuccess { challenge ->
            sessionStore.savePending("register", challenge.verificationToken, challenge.email, challenge.expiresAt)
            registrationChallenge.value = challenge
            signedOutScreen.value = SignedOutScreen.Verify
        }.onFailure { error ->
            if (error is MobileApiException) {
                // A 409 status is treated as an existing account. The trimmed email prefills the
                // login form, the error is cleared in favour of a notice, and the screen switches
                // to login.
                if (error.status == 409) {
                    loginEmailHint.value = email.trim()
                    authError.value = ""
                    authNotice.value = pick(
                        language.value,
                        "Un compte existe déjà avec ce courriel. Connecte-toi ci-dessous ou utilise Mot de passe oublié",
                        "An account already exists with this email. Sign in below or use Forgot password",
                        "Ya existe una cuenta con este correo. Inicia sesión abajo o usa Olvidé mi contraseña"
                    )
                    signedOutScreen.value = SignedOutScreen.Login
                } else if (error.status == 429) {
                    // A 429 status gets a rate-limit message and the user stays on the sign-up
                    // screen.
                    authError.value = pick(
                        language.value, "Trop d’essais. Réessaie dans quelques minutes",
                        "Too many attempts. Try again in a few minutes", "Demasiados intentos. Inténtalo en unos minutos"
                    )
                } else {
                    // Any other API status is reported as a problem with the entered details.
                    authError.value = pick(
                        language.value, "Vérifie les renseignements indiqués",
                        "Check the information you entered", "Revisa los datos ingresados"
                    )
                }
            } else {
                // Failures that are not API errors get a generic "unavailable" message.
                authError.value = pick(
                    language.value,
                    "Création temporairement indisponible",
                    "Account creation is temporarily unavailable",
                    "La creación no está disponible temporalmente"
                )
            }
        }
        registrationBusy.value = false
        return
    }
    try {
        // A credential cached from an earlier attempt is reused, and signIn is called only when
        // none is stored. It is cached before the network call, so a retry skips signIn unless a
        // later error clears it.
        val credential = profileCredential.value ?: googleAuth.signIn()
        profileCredential.value = credential
        val session = withContext(Dispatchers.IO) {
            // Any exception thrown here, or by openMemberSession, falls to the catch clauses
            // below. MobileApiException is matched before the generic Exception.
            GoogleSessionRequest(
                mobileApi = mobileApi,
                credential = credential,
                birthName = birthName,
                usedName = usedName,
                birthDate = birthDate,
                consent = consent,
                marketing = marketing,
                language = language
            ).run()
        }
        openMemberSession(
            sessionStore,
            mobileLibrary,
            mobileTokens,
            mobileMember,
            voiceUsage,
            selectedTab,
            profileCredential,
            googleProfile,
            signedOutScreen,
            session,
            1
        )
    } catch (error: MobileApiException) {
        if (error.apiCode == "mdpf_mobile_google_link_required") {
            // The Google address already belongs to an account: fall back to a password sign-in.
            loginEmailHint.value = profileCredential.value?.email.orEmpty()
            // The cached credential and the Google flag are reset, so the next submit goes down
            // the email and password path.
            googlePasswordRequired.value = true
            profileCredential.value = null
            googleProfile.value = false
            authNotice.value = ""
            signedOutScreen.value = SignedOutScreen.Login
        } else {
            if (error.status == 401) {
                // A 401 status drops the cached credential, so the next attempt calls signIn again
                // instead of reusing it.
                profileCredential.value = null
            }
            authError.value = pick(
                language.value,
                "Création interrompue. Réessaie avec Google",
                "Sign-up interrupted. Try again with Google",
                "Registro interrumpido. Inténtalo otra vez con Google"
            )
        }
    } catch (_: Exception) {
        authError.value = pick(
            language.value,
            "Impossible de terminer. Réessaie",
            "Unable to finish. Try again",
            "No se pudo completar. Inténtalo de nuevo"
        )
    } finally {
        // Runs for success and for every caught failure in the Google path.
        registrationBusy.value = false
    }
}
