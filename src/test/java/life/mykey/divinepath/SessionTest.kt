package life.mykey.divinepath

import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    @Test
    fun savedSessionOpensTheMemberHome() {
        savedMember()
        launch()
        waitFor("Hello Test Reader")
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnStart() {
        val member = savedMember()
        ReaderServiceStandIn.expireAccessTokens()
        launch()
        waitFor("Hello Test Reader")
        // The token MobileSessionStore holds after launch must differ from the one the member was
        // seeded with.
        assertNotEquals(member.accessToken, MobileSessionStore(context).load()?.accessToken)
    }
}
