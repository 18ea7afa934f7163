package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage

/**
 * Stores the session, then applies it to the screen: member, tokens and voice usage, an empty
 * library to reload, the given tab, and a signed-out flow reset for next time.
 */
internal fun openMemberSession(
    sessionStore: MobileSessionStore,
    mobileLibrary: MutableState<List<MobileLibraryItem>>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    selectedTab: MutableIntState,
    profileCredential: MutableState<GoogleAuthCredential?>,
    googleProfile: MutableState<Boolean>,
    signedOutScreen: MutableState<SignedOutScreen>,
    session: MobileAuthSession,
    tab: Int,
) {
    // Persisted before it is published, as the token refreshes do.
    sessionStore.save(session.tokens)
    mobileLibrary.value = emptyList()
    mobileTokens.value = session.tokens
    mobileMember.value = session.member
    voiceUsage.value = session.member.voiceUsage
    profileCredential.value = null
    googleProfile.value = false
    selectedTab.intValue = tab
    signedOutScreen.value = SignedOutScreen.Welcome
}
