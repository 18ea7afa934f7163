/*
 * Confirms a password reset off the main thread and reports the outcome through shared Compose
 * state. On success it clears pending session data and the stored challenge, returns to the login
 * screen and shows a localized notice. On failure it shows a localized error that tells an expired
 * code apart from other failures.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun submitPasswordReset(
    registrationBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    mobileApi: SecureMobileApiClient,
    challenge: MobilePasswordResetChallenge,
    code: String,
    newPassword: String,
    sessionStore: MobileSessionStore,
    passwordResetChallenge: MutableState<MobilePasswordResetChallenge?>,
    signedOutScreen: MutableState<SignedOutScreen>,
    language: MutableState<AppLanguage>,
    authNotice: MutableState<String>,
) {
    // The form is marked busy and the old error is cleared before the call, so a stale message
    // doesn't show while waiting.
    registrationBusy.value = true
    authError.value = ""
    // The confirm call runs on the IO dispatcher, and its result is handled back on the caller's
    // context, where the state is written.
    val result = withContext(Dispatchers.IO) { confirmPasswordResetCall(mobileApi, challenge, code, newPassword) }
    result.onSuccess {
        sessionStore.clearPending()
        passwordResetChallenge.value = null
        signedOutScreen.value = SignedOutScreen.Login
        authNotice.value = language.value.pick(
            fr = "Mot de passe modifié. Tu peux maintenant te connecter",
            en = "Password changed. You can now sign in",
            es = "Contraseña modificada. Ya puedes iniciar sesión",
        )
    }
    // Any other exception type, or any status other than 410, gets the generic
    // invalid-code-or-password message.
    result.onFailure { error ->
        // HTTP 410 means the reset code has expired
        authError.value = if ((error as? MobileApiException)?.status == 410) {
            language.value.pick(
                fr = "Ce code a expiré. Demande un nouveau code",
                en = "This code expired. Request a new code",
                es = "Este código caducó. Solicita uno nuevo",
            )
        } else {
            language.value.pick(
                fr = "Le code n’est pas valide ou le mot de passe ne respecte pas les critères",
                en = "The code is invalid or the password does not meet the requirements",
                es = "El código no es válido o la contraseña no cumple los requisitos",
            )
        }
    }
    // The busy flag is cleared only after the success or failure state has been written.
    registrationBusy.value = false
}
