/*
 * Carries the Google ID token, its sign-in nonce and account email.
 */
package life.mykey.divinepath.auth

data class GoogleAuthCredential(
    val idToken: String,
    val nonce: String,
    val email: String,
)
