/*
 * Covers sign-in, registration, verification codes, password reset, sign-out and Google sign-in
 * against ReaderServiceStandIn and GoogleSignInStandIn. The tests set fields on these to force a
 * rate-limit status, a cancellation or a given Google account. Codes are read back with lastCode,
 * and the service clock is moved with advance so codes expire. ToastOffUiThread is installed as
 * the Toast shadow for AuthTest, so the Google test can read the toast shown at sign-in.
 */
package life.mykey.divinepath

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.stubs.GoogleSignInStandIn
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import android.os.Looper
import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Compose's test dispatcher resumes effects on the thread that finished the awaited work, so the
 * Google sign-in's closing Toast can be built off the UI thread here; it gets the main looper.
 */
@Implements(Toast::class)
class ToastOffUiThread : ShadowToast() {
    /**
     * Returns the given looper if there is one, else the calling thread's, else the main looper,
     * so building a Toast on any thread still gets a looper.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ToastOffUiThread::class])
class AuthTest : AppTest() {
    /**
     * The two taps lead from the welcome screen to the email login form.
     */
    private fun openLogin() {
        launch()
        tap("Continue with my email")
        tap("I already have an account")
    }

    /**
     * Fills the registration form with fixed profile data and a password. The terms box is pressed
     * by its tag, and the last tap submits the form.
     */
    private fun register(email: String) {
        launch()
        tap("Continue with my email")
        tap("Create my account")
        type("Full birth name", "Ada Lovelace")
        type("Name you use", "Ada")
        type("Birth date (YYYY-MM-DD)", "1990-05-17")
        type("Email", email)
        type("Password", "Stand-in#2")
        press("I accept the terms and the privacy policy")
        tap("Create my account")
    }

    @Test
    fun signInOpensTheHomeAndAWrongPasswordShowsItsMessage() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        openLogin()
        signIn("reader@example.test", "Wrong#1234")
        waitFor("Incorrect email or password")
        signIn("reader@example.test", "Stand-in#1")
        waitFor("Hello Test Reader")
    }

    @Test
    fun aProxysRateLimitPageShowsTooManyAttempts() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        openLogin()
        // From here the service answers with status 429, which the app must report as too many
        // attempts.
        ReaderServiceStandIn.proxyStatus = 429
        signIn("reader@example.test", "Stand-in#1")
        waitFor("Too many attempts")
    }

    @Test
    fun registrationCodeFromTheMailOpensTheLibrary() {
        register("ada@example.test")
        waitFor("Enter the code sent to ada@example.test")
        // Types the code the service recorded for this address; !! fails the test if none was
        // sent.
        type("6-digit code", ReaderServiceStandIn.lastCode("ada@example.test")!!)
        tap("Verify")
        waitFor("My library")
        waitFor("Your numerology preview")
    }

    @Test
    fun wrongThenExpiredCodeShowTheirMessages() {
        register("ada@example.test")
        waitFor("Enter the code sent to")
        val code = ReaderServiceStandIn.lastCode("ada@example.test")!!
        // Picks a code that differs from the real one, so the first try is always invalid whatever
        // code was issued.
        type("6-digit code", if (code == "000000") "111111" else "000000")
        tap("Verify")
        waitFor("The code is not valid")
        // Moving the service clock two hours forward makes the real code expire before it is typed
        // again.
        ReaderServiceStandIn.advance(Duration.ofHours(2))
        type("6-digit code", code)
        tap("Verify")
        waitFor("This code expired")
    }

    @Test
    fun takenEmailLeadsToLoginWithANotice() {
        ReaderServiceStandIn.seedMember("taken@example.test")
        register("taken@example.test")
        waitFor("An account already exists with this email")
        // The login screen must arrive with the taken address already in the email field.
        compose.onNodeWithTag("Email").assertTextContains("taken@example.test")
    }

    @Test
    fun passwordResetLetsTheMemberSignInWithTheNewPassword() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        openLogin()
        tap("Forgot password")
        type("Email", "reader@example.test")
        tap("Send me a code")
        waitFor("Code sent to reader@example.test")
        type("6-digit code", ReaderServiceStandIn.lastCode("reader@example.test")!!)
        type("New password", "Changed#9x")
        tap("Change my password")
        waitFor("Password changed. You can now sign in")
        signIn("reader@example.test", "Changed#9x")
        waitFor("Hello Test Reader")
    }

    @Test
    fun anExpiredResetCodeCanBeReplacedAfterBack() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        openLogin()
        tap("Forgot password")
        type("Email", "reader@example.test")
        tap("Send me a code")
        waitFor("Code sent to")
        type("6-digit code", ReaderServiceStandIn.lastCode("reader@example.test")!!)
        type("New password", "Changed#9x")
        // The clock moves after the form is filled but before submitting, so the submit itself
        // meets the expired code.
        ReaderServiceStandIn.advance(Duration.ofHours(2))
        tap("Change my password")
        waitFor("This code expired")
        // After Back, the email is not typed again, so the second Send me a code relies on the
        // email still held by the form and must issue a fresh code.
        tap("Back")
        tap("Forgot password")
        tap("Send me a code")
        waitFor("Code sent to")
        type("6-digit code", ReaderServiceStandIn.lastCode("reader@example.test")!!)
        type("New password", "Changed#9x")
        tap("Change my password")
        waitFor("Password changed. You can now sign in")
    }

    @Test
    fun theLoginPasswordIsNotCarriedIntoTheNewPassword() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        openLogin()
        signIn("reader@example.test", "Wrong#1234")
        waitFor("Incorrect email or password")
        tap("Forgot password")
        tap("Send me a code")
        waitFor("New password")
        // The test treats any check mark as a sign that the wrong login password was carried into
        // the new password field; none may appear.
        assertTrue(compose.onAllNodes(hasText("✓", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun signOutReturnsToWelcomeAndForgetsTheSession() {
        savedMember()
        launch()
        waitFor("Hello Test Reader")
        press("tab-3")
        tap("Sign out")
        waitFor("Continue with my email")
        // Sign-out must also remove the saved tokens, not only change the screen.
        assertNull(MobileSessionStore(context).load())
    }

    @Test
    fun googleAccountWithoutProfileFinishesSignUpThenSignsInDirectly() {
        GoogleSignInStandIn.account = "grace@example.test" to "Grace Hopper"
        launch()
        tap("Continue with Google")
        waitFor("Create your profile")
        // On the Google path the email comes from the account, so the profile form has no Email
        // field.
        assertTrue(compose.onAllNodesWithTag("Email").fetchSemanticsNodes().isEmpty())
        type("Full birth name", "Grace Brewster Hopper")
        type("Name you use", "Grace")
        type("Birth date (YYYY-MM-DD)", "1906-12-09")
        press("I accept the terms and the privacy policy")
        tap("Create my account")
        waitFor("My library")
        press("tab-3")
        tap("Sign out")
        tap("Continue with Google")
        waitFor("Hello Grace")
        // The toast can appear after the greeting, so its text is awaited before it is compared.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Signed in to MY-KEY with Google", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googleAccountOfAPasswordMemberAsksForThePassword() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        GoogleSignInStandIn.account = "reader@example.test" to "Test Reader"
        launch()
        tap("Continue with Google")
        waitFor("sign in with your password to link it")
        compose.onNodeWithTag("Email").assertTextContains("reader@example.test")
    }

    @Test
    fun signOutAfterAGoogleLinkLeavesACleanLogin() {
        ReaderServiceStandIn.seedMember("reader@example.test")
        GoogleSignInStandIn.account = "reader@example.test" to "Test Reader"
        launch()
        tap("Continue with Google")
        waitFor("sign in with your password to link it")
        signIn("reader@example.test", "Stand-in#1")
        press("tab-3")
        tap("Sign out")
        tap("Continue with my email")
        tap("I already have an account")
        // After sign-out the linking state must be gone: no prefilled email and no linking notice.
        compose.onNodeWithTag("Email").assert(!hasText("reader@example.test", substring = true))
        assertTrue(compose.onAllNodes(hasText("link it", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun cancelledGoogleSignInShowsItsMessage() {
        // With cancel set, the Google flow returns no account.
        GoogleSignInStandIn.cancel = true
        launch()
        tap("Continue with Google")
        waitFor("Google sign-in was cancelled or interrupted")
    }
}
