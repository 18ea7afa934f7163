/*
 * Fetches a password-reset challenge for an email and returns any thrown error as a failed Result
 * instead of letting it escape.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun requestPasswordReset(
    client: SecureMobileApiClient,
    email: String
): Result<MobilePasswordResetChallenge> = try {
    Result.success(client.requestPasswordReset(email))
} catch (error: Throwable) {
    Result.failure(error)
}
