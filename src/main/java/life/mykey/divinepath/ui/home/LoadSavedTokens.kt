/*
 * Delegates to the session store, passing its nullable tokens straight through.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens

internal suspend fun loadSavedTokens(sessionStore: MobileSessionStore): MobileTokens? = sessionStore.load()
