/*
 * Starts password registration by sending the profile fields, credentials, consent flags, language
 * and device model to registerPreview. It returns the resulting challenge, or the error, wrapped
 * in a Result.
 */
package life.mykey.divinepath.ui.home

import android.os.Build
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.SecureMobileApiClient

/** Lance l'inscription par mot de passe et renvoie le défi obtenu. */
internal class RegistrationChallengeRequest(
    private val mobileApi: SecureMobileApiClient,
    private val birthName: String,
    private val usedName: String,
    private val birthDate: String,
    private val email: String,
    private val password: String,
    private val consent: Boolean,
    private val marketing: Boolean,
    private val language: MutableState<AppLanguage>,
) {
    /**
     * Unlike GoogleSessionRequest, this method returns failures as Result.failure instead of
     * throwing them, so callers must check the result. runCatching captures every exception here,
     * cancellation included.
     */
    suspend fun run(): Result<MobileRegistrationChallenge> =
        runCatching {
            // There is no dispatcher switch here, so the caller decides which thread the network
            // call runs on.
            mobileApi.registerPreview(
                birthName = birthName,
                usedName = usedName,
                birthDate = birthDate,
                email = email,
                password = password,
                language = language.value.name.lowercase(),
                consent = consent,
                marketingOptIn = marketing,
                deviceName = Build.MODEL ?: "Android",
            )
        }
}
