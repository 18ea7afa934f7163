package life.mykey.divinepath

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        StandInServer.start()
        ReaderServiceStandIn.reset()
        GoogleSignInStandIn.install()
        PlayBillingStandIn.install(context)
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** A member whose session the app finds saved at start. */
    fun savedMember(email: String = "reader@example.test", products: Collection<String> = listOf("voice_trial")): ReaderServiceStandIn.Seeded =
        ReaderServiceStandIn.seedMember(email, products = products).also {
            MobileSessionStore(context).save(MobileTokens(it.accessToken, it.refreshToken, ""))
        }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    fun waitFor(text: String, timeoutMillis: Long = 15_000) = try {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString(),
                node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.let { "[$it]" },
                node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Disabled)?.let { "(disabled)" },
                node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState)?.let { "($it)" },
            ) + node.children.flatMap(::walk)
        println("DUMP " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap(::walk))
        throw e
    }

    fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }
}
