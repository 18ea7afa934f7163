/*
 * Wraps the API login in runCatching, so any thrown exception becomes a failed Result instead of
 * propagating. The device name falls back to "Android" when Build.MODEL is null.
 */
package life.mykey.divinepath.ui.home

import android.os.Build
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loginResult(
    mobileApi: SecureMobileApiClient,
    email: String,
    password: String
): Result<MobileAuthSession> = runCatching {
    mobileApi.login(
        email = email,
        password = password,
        deviceName = Build.MODEL ?: "Android"
    )
}
