/*
 * Sends the challenge's verification token and the entered code to verifyRegistration, and returns
 * any exception as a failed Result.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.SecureMobileApiClient

internal fun verifyRegistrationResult(
    client: SecureMobileApiClient,
    challenge: MobileRegistrationChallenge,
    code: String,
): Result<MobileAuthSession> = runCatching {
    client.verifyRegistration(challenge.verificationToken, code)
}
