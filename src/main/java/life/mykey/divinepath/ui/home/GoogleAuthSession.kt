/*
 * Trades a Google credential's ID token and nonce for a mobile auth session, tagging the request
 * with the UI language and device model.
 */
package life.mykey.divinepath.ui.home

import android.os.Build
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Consent and marketing opt-in are always sent as false, and deviceName falls back to Android when
 * Build.MODEL is null.
 */
internal suspend fun requestGoogleAuth(
    client: SecureMobileApiClient,
    credential: GoogleAuthCredential,
    language: MutableState<AppLanguage>,
): MobileAuthSession =
    client.googleAuth(
        idToken = credential.idToken,
        nonce = credential.nonce,
        language = language.value.name.lowercase(),
        consent = false,
        marketingOptIn = false,
        deviceName = Build.MODEL ?: "Android",
    )
