/*
 * Base class for the app's Robolectric UI tests. Before each test it starts StandInServer, resets
 * ReaderServiceStandIn and installs GoogleSignInStandIn and PlayBillingStandIn. Subclasses seed
 * members, launch MainActivity and act on the screen through text or tag helpers. Every action
 * first waits for its node, so the helpers also keep pace with asynchronous loading. On a wait
 * timeout the visible semantics tree is printed before the error is rethrown.
 */
package life.mykey.divinepath

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.stubs.GoogleSignInStandIn
import life.mykey.divinepath.stubs.PlayBillingStandIn
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import life.mykey.divinepath.stubs.StandInServer
import org.junit.Before
import org.junit.Rule

/**
 * Runs MainActivity against the stand-ins, with system animations off so no opening plays.
 */
abstract class AppTest {
    /**
     * An empty compose rule starts no activity itself, so each test calls launch() and the rule
     * finds its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application of the running test.
     */
    val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        StandInServer.start()
        // Resetting before any test body seeds members keeps members and codes from a previous
        // test out of the next one.
        ReaderServiceStandIn.reset()
        GoogleSignInStandIn.install()
        PlayBillingStandIn.install(context)
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** A member whose session the app finds saved at start. */
    fun savedMember(email: String = "reader@example.test", products: Collection<String> = listOf("voice_trial"), locale: String = "en"): ReaderServiceStandIn.Seeded =
        ReaderServiceStandIn.seedMember(email, locale = locale, products = products).also {
            // Saving tokens before launch makes the app start signed in as this member; the third
            // token field is left empty.
            MobileSessionStore(context).save(MobileTokens(it.accessToken, it.refreshToken, ""))
        }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    /**
     * Matching is by substring, so waitFor("Hello") also matches a greeting followed by a name.
     */
    fun waitFor(text: String, timeoutMillis: Long = 15_000) = waitFor(hasText(text, substring = true), timeoutMillis)

    /**
     * Polls until at least one node matches. On a timeout or any other error the screen is
     * printed, then the same error is rethrown so the test still fails.
     */
    fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) = try {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        dump()
        throw e
    }

    /** Prints what the screen shows, to read a failure. */
    private fun dump() {
        // Each node adds its text, its editable text in brackets, a disabled marker and any toggle
        // state, then its children depth first. A property the node lacks adds nothing.
        fun walk(node: SemanticsNode): List<String> = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Disabled)?.let { "(disabled)" },
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" },
        ) + node.children.flatMap(::walk)
        // Starts from every root, so dialogs and popups, which are separate roots, are printed
        // too.
        println("DUMP " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::walk))
    }

    /** Replaces the text of the field with this label. */
    fun type(field: String, text: String) {
        waitFor(field)
        // The field is found by a test tag equal to its label, so each field's tag must match the
        // label text waited for above.
        compose.onNodeWithTag(field).performTextReplacement(text)
    }

    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        tap("Sign in")
    }

    /** Clicks the node with this text once it is enabled, scrolling it into view first. */
    fun tap(text: String) = click(hasText(text, substring = true))

    /** The same for a test tag. */
    fun press(tag: String) = click(hasTestTag(tag))

    private fun click(matcher: SemanticsMatcher) {
        // Requiring enabled means a click waits until a button is usable, not merely shown.
        val target = matcher and isEnabled()
        waitFor(target)
        // Scrolls only when the target has a scrollable ancestor, since performScrollTo fails on a
        // node without one.
        if (compose.onAllNodes(target and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(target).performScrollTo()
        }
        // onNode needs exactly one match, so two enabled nodes with the same text or tag fail
        // here.
        compose.onNode(target).performClick()
    }

    /** Scrolls the lazy list on screen until a node with this text is composed. */
    fun scrollListTo(text: String) {
        val matcher = hasText(text, substring = true)
        try {
            // performScrollToNode throws until the lazy list can reach a match. Each failed try is
            // swallowed and retried until 15 seconds pass.
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }
        } catch (e: Throwable) {
            // One more try outside the wait prints the exception that explains the timeout.
            println(runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.exceptionOrNull())
            dump()
            throw e
        }
    }
}
