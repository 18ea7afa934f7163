/*
 * Keeps the session tokens and one pending challenge as string entries in a private preferences
 * file, so they outlive the process. load() returns tokens only when both the access and refresh
 * entries exist. Every write goes through apply(). clear() empties the whole file, while
 * clearPending() removes only the four pending entries and leaves the tokens in place.
 */
package life.mykey.divinepath.network

import android.content.Context

/**
 * Keeps the member's tokens, and a pending registration or reset challenge, in the app's preferences.
 * load() is blocking; callers on the main thread only save or clear.
 */
class MobileSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mykey_mobile_session", Context.MODE_PRIVATE)

    fun load(): MobileTokens? {
        val access = prefs.getString("access_token", null) ?: return null
        val refresh = prefs.getString("refresh_token", null) ?: return null
        // A missing expiry becomes an empty string, so stored tokens still load without one.
        return MobileTokens(access, refresh, prefs.getString("expires_at", null).orEmpty())
    }

    fun save(tokens: MobileTokens) {
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("refresh_token", tokens.refreshToken)
            .putString("expires_at", tokens.expiresAt)
            .apply()
    }

    fun clear() {
        // This also removes any pending challenge, because it empties every key in the file.
        prefs.edit().clear().apply()
    }

    fun savePending(kind: String, token: String, email: String, expiresAt: String) {
        prefs.edit()
            .putString("pending_kind", kind)
            .putString("pending_token", token)
            .putString("pending_email", email)
            .putString("pending_expires_at", expiresAt)
            .apply()
    }

    /**
     * Only the four pending keys go, so the member stays signed in.
     */
    fun clearPending() {
        prefs.edit()
            .remove("pending_kind")
            .remove("pending_token")
            .remove("pending_email")
            .remove("pending_expires_at")
            .apply()
    }
}
