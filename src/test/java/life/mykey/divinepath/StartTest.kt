/*
 * Checks the cold start: the lotus opening shows, then disappears, and the welcome with MY-KEY
 * appears.
 */
package life.mykey.divinepath

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherStartPlaysTheLotusOpeningThenShowsWelcome() {
        // The Compose clock is paused so the opening can be asserted before any animation runs. It
        // is released after 3 seconds of virtual time.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("lotus-opening").assertExists()
        rule.mainClock.advanceTimeBy(3_000)
        rule.mainClock.autoAdvance = true
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("lotus-opening").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("MY-KEY").assertExists()
    }
}
