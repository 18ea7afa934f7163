package life.mykey.divinepath

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest : AppTest() {
    /**
     * The products granted to the member in most tests here.
     */
    private val everything = listOf("voice_trial", "full_report", "annual_forecasts")

    private fun openTab(tab: Int, products: List<String>, locale: String = "en"): ReaderServiceStandIn.Seeded {
        val member = savedMember(products = products, locale = locale)
        launch()
        waitFor("Hello Test Reader")
        press("tab-$tab")
        return member
    }

    /**
     * Library entries carry the test tag library-<type>, e.g. library-full_report.
     */
    private fun open(type: String) = press("library-$type")


    private fun review(text: String) {
        // Eight upward swipes on the scrollable node move the review button into reach before it
        // is tapped.
        repeat(8) { compose.onNode(androidx.compose.ui.test.hasScrollToIndexAction()).performTouchInput { swipeUp() } }
        tap("Write a review")
        compose.onNode(hasSetTextAction() and hasText("Your review")).performTextInput(text)
        tap("Send my review")
        waitFor("Thank you for your feedback.")
    }

    @Test
    fun libraryOpensThePreviewTheReportAndTheForecasts() {
        openTab(1, everything)
        open("free_preview")
        waitFor("Life path")
        tap("← Library")
        open("full_report")
        waitFor("Soul urge")
        tap("← Library")
        open("annual_forecasts")
        // Opens the forecast labelled 2027-01 and expects its personal month section.
        tap("2027-01")
        waitFor("Personal month")
    }

    @Test
    fun aFrenchReportReadInEnglishShowsTheCuratedSentences() {
        // The member is saved with locale fr; after scrolling to the English closing question, the
        // French phrase Ton geste must be shown.
        openTab(1, everything, locale = "fr")
        open("full_report")
        scrollListTo("What would you like to carry into tomorrow?")
        waitFor("Ton geste")
    }

    @Test
    fun aDocumentThatCannotLoadIsNotAvailable() {
        openTab(1, everything)
        open("full_report")
        waitFor("Soul urge")
        tap("← Library")
        // The first load succeeded; once the tokens are expired, reopening must show the
        // not-available message instead of the report.
        ReaderServiceStandIn.expireAccessTokens()
        open("full_report")
        waitFor("This document is not available yet")
    }

    @Test
    fun feedbackAddsTheVoiceBonusOnlyOnce() {
        openTab(1, everything)
        open("full_report")
        review("It helped me see my year clearly.")
        waitFor("Your five voice minutes have been added.")
        scrollListTo("← Library")
        tap("← Library")
        open("annual_forecasts")
        // The second review, on another document, must not show the bonus line again.
        review("The monthly notes are useful.")
        assertTrue(compose.onAllNodes(hasText("Your five voice minutes", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun offerStoriesShowAndTheirExposureIsRecorded() {
        // A separate author seeds a public story; the submission id is fixed and the request id is
        // sent as a Long.
        val member = ReaderServiceStandIn.seedMember("author@example.test", products = listOf("full_report"))
        SecureMobileApiClient().submitBuyerFeedback(
            member.accessToken,
            JSONObject().put("submissionId", "0b7f6a3e-2f53-4c1d-9a57-5d3c2b1a0e9f").put("requestId", member.requestId.toLong())
                .put("document", "full").put("locale", "en").put("comment", "Talking it through changed my week.")
                .put("publicConsent", true).put("publicName", "Lea").put("location", "Nantes")
        )
        openTab(3, listOf("voice_essential", "full_report"))
        press("offer-voice_plus")
        waitFor("Talking it through changed my week.")
        compose.onNode(hasText("Lea, Nantes")).performScrollTo()
        compose.waitUntil(15_000) { ReaderServiceStandIn.recordedExposures.isNotEmpty() }
    }

    @Test
    fun bundledStoriesShowWhenTheServerFails() {
        openTab(3, listOf("voice_essential"))
        waitFor("Offers")
        // Tokens are expired after the offers show, so the story request fails and the story
        // bundled with the app is expected instead.
        ReaderServiceStandIn.expireAccessTokens()
        press("offer-voice_plus")
        waitFor("Nadia, Bruxelles")
    }
}
