/*
 * Loads voice usage on the IO dispatcher and writes it to Compose state only while the session
 * that asked for it is still current.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadVoiceUsage(
    token: String,
    request: String,
    mobileApi: SecureMobileApiClient,
    mobileTokens: MutableState<MobileTokens?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
) {
    // A failed fetch returns early and leaves the usage already shown unchanged.
    val loadedUsage = withContext(Dispatchers.IO) { fetchVoiceUsage(mobileApi, token, request) }
        ?: return
    // Only apply the result if the session has not changed meanwhile
    if (mobileTokens.value?.accessToken == token) {
        voiceUsage.value = loadedUsage
    }
}
