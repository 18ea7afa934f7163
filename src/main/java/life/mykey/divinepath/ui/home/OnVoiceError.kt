/*
 * Stores a localized voice-interruption message in the shared error state.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick

internal fun onVoiceError(language: MutableState<AppLanguage>, voiceError: MutableState<String?>) {
    // Reads the current language and passes French, English and Spanish texts to pick, in that
    // order.
    voiceError.value = pick(language.value, "La connexion vocale a été interrompue. Réessaie", "The voice connection was interrupted. Try again", "La conexión de voz se interrumpió. Inténtalo de nuevo")
}
