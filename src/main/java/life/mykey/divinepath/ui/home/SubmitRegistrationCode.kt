/*
 * Verifies a sign-up code against the pending registration challenge. On success it opens the
 * member session on the first tab and drops the challenge. On failure it shows a localized error
 * chosen from the HTTP status. Verification runs on the IO dispatcher, and the busy flag and error
 * text bracket the attempt so the UI can show progress and clear stale errors.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.auth.GoogleAuthCredential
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

internal suspend fun submitRegistrationCode(
    registrationBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    mobileApi: SecureMobileApiClient,
    challenge: MobileRegistrationChallenge?,
    code: String,
    sessionStore: MobileSessionStore,
    mobileLibrary: MutableState<List<MobileLibraryItem>>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    selectedTab: MutableIntState,
    profileCredential: MutableState<GoogleAuthCredential?>,
    googleProfile: MutableState<Boolean>,
    signedOutScreen: MutableState<SignedOutScreen>,
    registrationChallenge: MutableState<MobileRegistrationChallenge?>,
    language: MutableState<AppLanguage>
) {
    // Set before the suspend point so progress shows for the whole verification. The error text is
    // cleared here so an earlier message does not linger.
    registrationBusy.value = true
    authError.value = ""
    // runCatching inside the IO block turns any thrown failure into a Result, including a missing
    // challenge.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null challenge throws IllegalStateException, which has no status and so lands in
            // the temporarily-unavailable branch below.
            verifyRegistrationResult(mobileApi, challenge ?: error("missing-registration-challenge"), code).getOrThrow()
        }
    }
    result.onSuccess { session ->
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
            1,
        )
        // This happens only on success, so after a failed code the same challenge stays available
        // for another attempt.
        registrationChallenge.value = null
    }.onFailure { error ->
        val message = when ((error as? MobileApiException)?.status) {
            410 -> pick(language.value, "Ce code a expiré. Recommence l’inscription", "This code expired. Start sign-up again", "Este código caducó. Vuelve a registrarte")
            429 -> pick(language.value, "Trop d’essais. Recommence l’inscription", "Too many attempts. Start sign-up again", "Demasiados intentos. Vuelve a registrarte")
            null -> pick(language.value, "Vérification temporairement indisponible", "Verification is temporarily unavailable", "La verificación no está disponible temporalmente")
            else -> pick(language.value, "Le code n’est pas valide", "The code is not valid", "El código no es válido")
        }
        // The session and challenge state are left untouched on failure; only the message changes.
        authError.value = message
    }
    // Reset after whichever branch ran, so the UI leaves its busy state in both outcomes.
    registrationBusy.value = false
}
