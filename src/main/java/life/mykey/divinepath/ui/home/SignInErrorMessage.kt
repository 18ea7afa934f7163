/*
 * Turns a sign-in failure into a message in the app's language, chosen by the HTTP status of a
 * MobileApiException. 401 and 403 both read as wrong credentials, and 429 reads as too many
 * attempts. Any other status, such as 400 or 500, asks the user to check the input, and a
 * throwable of another type gives a null status.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException

/**
 * A failure without an HTTP status (network, parsing) is reported as unavailable.
 */
internal fun signInErrorMessage(error: Throwable, language: AppLanguage): String =
    when ((error as? MobileApiException)?.status) {
        401, 403 -> pick(language, "Courriel ou mot de passe incorrect", "Incorrect email or password", "Correo o contraseña incorrectos")
        429 -> pick(language, "Trop d’essais. Réessaie dans quelques minutes", "Too many attempts. Try again in a few minutes", "Demasiados intentos. Inténtalo en unos minutos")
        null -> pick(language, "Connexion temporairement indisponible", "Sign-in is temporarily unavailable", "El inicio de sesión no está disponible temporalmente")
        else -> pick(language, "Vérifie les renseignements indiqués", "Check the information you entered", "Revisa los datos ingresados")
    }
