/*
 * Runs a Sign in with Google flow through the Credential Manager and returns the ID token, nonce
 * and email as a GoogleAuthCredential. signIn first checks the client id, then creates a fresh
 * random nonce for the request. It accepts only a Google ID token credential from the response.
 * Any failure reaches the caller as an exception.
 */
package life.mykey.divinepath.auth

import android.content.Context
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom

private const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

class GoogleAuthManager(private val context: Context) {
    /**
     * Checks only the id's suffix, not whether the id is registered anywhere.
     */
    fun isConfigured(): Boolean = GOOGLE_WEB_CLIENT_ID.endsWith(".apps.googleusercontent.com")

    suspend fun signIn(): GoogleAuthCredential {
        if (!isConfigured()) {
            throw IllegalStateException("Google authentication is not configured")
        }
        // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks,
        // and each call makes a new one.
        val nonceBytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val nonce = Base64.encodeToString(
            nonceBytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        val option = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        // Suspends until the user finishes the system sheet; exceptions it throws, such as on
        // cancellation, propagate unchanged.
        val response = CredentialManager.create(context).getCredential(context, request)
        val credential = response.credential
        // Any other credential kind, for example a password, is rejected instead of parsed.
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException("Unexpected Google credential type")
        }
        val idCredential = GoogleIdTokenCredential.createFrom(credential.data)
        // The returned nonce is the one sent in the request, and the email comes from the
        // credential's id.
        return GoogleAuthCredential(
            idToken = idCredential.idToken,
            nonce = nonce,
            email = idCredential.id,
        )
    }
}
