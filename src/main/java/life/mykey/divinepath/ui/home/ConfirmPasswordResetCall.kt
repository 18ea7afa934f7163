/*
 * Wraps the server confirmation of a password reset in a Result, so any thrown error becomes a
 * failed Result instead of propagating.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun confirmPasswordResetCall(
    client: SecureMobileApiClient,
    challenge: MobilePasswordResetChallenge,
    code: String,
    newPassword: String
): Result<Unit> = try {
    client.confirmPasswordReset(challenge.resetToken, code, newPassword)
    Result.success(Unit)
} catch (error: Throwable) {
    Result.failure(error)
}
