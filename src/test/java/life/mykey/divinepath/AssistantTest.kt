/*
 * Checks the assistant tab. A voice_trial member sends one question and sees the count of messages
 * left drop. A member with assistant_text pages through a long saved history, then clears it.
 * openAssistant seeds the member, launches the app and returns the seeded member so tests can also
 * call the API directly.
 */
package life.mykey.divinepath

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.network.SecureMobileApiClient
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AssistantTest : AppTest() {
    private fun openAssistant(products: List<String>) = savedMember(products = products).also {
        launch()
        waitFor("Hello Test Reader")
        press("tab-2")
    }

    @Test
    fun sendingAQuestionShowsTheReplyAndTheRemainingCount() {
        openAssistant(listOf("voice_trial"))
        // Going from 3 to 2 messages left shows that one question spends one message.
        waitFor("3 messages left")
        compose.onNodeWithTag("assistant-input").performScrollTo().performTextInput("What should I focus on today?")
        tap("Send")
        waitFor("2 messages left")
        waitFor("What should I focus on today?")
    }

    @Test
    fun historyPagesBackToTheFirstQuestionAndClearingEmptiesIt() {
        val member = openAssistant(listOf("voice_trial", "assistant_text"))
        val api = SecureMobileApiClient()
        // Twelve messages sent straight through the API fill the history. The first one only shows
        // after earlier messages are requested.
        repeat(12) { api.sendAssistantMessage(member.accessToken, member.requestId, "Question number $it", "history-test") }
        tap("History")
        waitFor("Question number 2")
        scrollListTo("Show earlier messages")
        tap("Show earlier messages")
        scrollListTo("Question number 0")
        tap("Close")
        tap("Clear")
        // Leaving the tab and coming back opens the assistant again, so the history shown
        // afterwards must reflect the clearing.
        press("tab-0")
        press("tab-2")
        tap("History")
        waitFor("No saved messages.")
    }
}
