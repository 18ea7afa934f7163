/*
 * Fetches voice usage for a given token and request, and returns null when the call throws.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun fetchVoiceUsage(
    mobileApi: SecureMobileApiClient,
    token: String,
    request: String,
): MobileVoiceUsage? = runCatching { mobileApi.voiceUsage(token, request) }.getOrNull()
