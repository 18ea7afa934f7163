/*
 * Exchanges a Google credential for a mobile session by sending its ID token and nonce to the
 * mobile API's Google auth call, along with the profile's identity fields, consent flags, the
 * current language and the device model, and returns the session the API gives back.
 */
package life.mykey.divinepath.ui.home

import android.os.Build
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Échange le jeton d'identité Google contre une session MY-KEY, en
 * transmettant les champs d'identité du profil.
 */
internal class GoogleSessionRequest(
    private val mobileApi: SecureMobileApiClient,
    private val credential: GoogleAuthCredential,
    private val birthName: String,
    private val usedName: String,
    private val birthDate: String,
    private val consent: Boolean,
    private val marketing: Boolean,
    private val language: MutableState<AppLanguage>,
) {
    /**
     * The language is read from the MutableState when run() is called, so it reflects any change
     * made after this object was built; the enum constant's name is sent lowercased. If
     * Build.MODEL is null, the device name falls back to "Android".
     */
    suspend fun run(): MobileAuthSession =
        mobileApi.googleAuth(
            idToken = credential.idToken,
            nonce = credential.nonce,
            birthName = birthName,
            usedName = usedName,
            birthDate = birthDate,
            language = language.value.name.lowercase(),
            consent = consent,
            marketingOptIn = marketing,
            deviceName = Build.MODEL ?: "Android",
        )
}
