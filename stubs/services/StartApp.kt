// The README's start command: launches MainActivity from the launcher under Robolectric (the app's host here)
// with the stand-ins running, signs in a demo member through the screens, and prints the texts each screen shows.
package life.mykey.divinepath.stubs

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        StandInServer.start()
        GoogleSignInStandIn.install()
        PlayBillingStandIn.install(context)
        ReaderServiceStandIn.seedMember("demo@example.test", "Demo#2026", "Demo Reader", products = listOf("voice_trial", "full_report"))
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        )
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("lotus-opening").fetchSemanticsNodes().isEmpty() }
        show("Welcome")
        click("Continue with my email")
        click("I already have an account")
        compose.onNodeWithTag("Email").performTextInput("demo@example.test")
        compose.onNodeWithTag("Password").performTextInput("Demo#2026")
        click("Sign in")
        waitFor("Hello Demo Reader")
        show("Today")
        listOf("Library", "Assistant", "Account").forEachIndexed { index, name ->
            compose.onNodeWithTag("tab-${index + 1}").performClick()
            compose.waitForIdle()
            Thread.sleep(1_500)
            compose.waitForIdle()
            show(name)
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun show(screen: String) {
        compose.waitForIdle()
        println("==== $screen ====")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
