/*
 * Holds the verification token, e-mail and expiry string of a registration challenge.
 */
package life.mykey.divinepath.network

data class MobileRegistrationChallenge(
    val verificationToken: String,
    val email: String,
    val expiresAt: String,
)
