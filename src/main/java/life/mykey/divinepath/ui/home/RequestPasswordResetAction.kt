/*
 * Runs a password-reset request from the form state. It sets the busy flag, clears the old error
 * and fetches a reset challenge on the IO dispatcher. On success it records the challenge as a
 * pending "reset" entry in the session store and publishes it. On failure it shows a fixed
 * message.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun requestPasswordResetAction(
    registrationBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    mobileApi: SecureMobileApiClient,
    email: String,
    sessionStore: MobileSessionStore,
    passwordResetChallenge: MutableState<MobilePasswordResetChallenge?>,
    language: MutableState<AppLanguage>
) {
    registrationBusy.value = true
    authError.value = ""
    // Only the network call moves to the IO dispatcher, while the state writes before and after
    // run on the caller's context.
    val result = withContext(Dispatchers.IO) {
        requestPasswordReset(mobileApi, email)
    }
    result.onSuccess { challenge ->
        sessionStore.savePending(
            kind = "reset",
            token = challenge.resetToken,
            email = challenge.email,
            expiresAt = challenge.expiresAt
        )
        passwordResetChallenge.value = challenge
    }.onFailure {
        // The error itself is discarded, so the user sees only a generic message chosen by
        // language.
        authError.value = pick(
            language.value,
            "La demande n’a pas pu être envoyée. Réessaie dans quelques minutes",
            "The request could not be sent. Try again in a few minutes",
            "No se pudo enviar la solicitud. Inténtalo en unos minutos"
        )
    }
    registrationBusy.value = false
}
