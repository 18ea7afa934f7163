// Stands in for Google's Credential Manager provider (Sign in with Google) under Robolectric: the system
// "credential" service that androidx.credentials calls on API 34+. It answers with a Google ID token credential
// for the device's test account, carrying the nonce of the request, or reports the user's cancel.
package life.mykey.divinepath.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.shadows.ShadowServiceManager

object GoogleSignInStandIn {
    /** The Google account on the device as (e-mail, display name); null: there is none. */
    @Volatile var account: Pair<String, String>? = null

    /** When true, the user dismisses the account sheet. */
    @Volatile var cancel = false

    /** Call in each test before the app first asks for a credential (the app's context keeps the service). */
    fun install() {
        account = null
        cancel = false
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, Service)
    }

    private object Service : ICredentialManager.Default() {
        override fun executeGetCredential(
            request: GetCredentialRequest,
            callback: IGetCredentialCallback,
            callingPackage: String?,
        ): ICancellationSignal? {
            val option = request.credentialOptions.map { it.credentialRetrievalData }.firstOrNull {
                it.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE) ==
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
            }?.let(GetSignInWithGoogleOption::createFrom)
            val who = account
            when {
                cancel -> callback.onError(GetCredentialException.TYPE_USER_CANCELED, "The user closed the Google account sheet.")
                option == null || who == null -> callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account.")
                else -> {
                    val (email, name) = who
                    val credential = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
                        .setIdToken(GoogleIdTokens.issue(email, name, option.nonce.orEmpty())).build()
                    callback.onResponse(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
            return null
        }
    }
}
