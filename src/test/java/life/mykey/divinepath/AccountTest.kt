/*
 * Drives the account tab of MainActivity end to end. Each test seeds a member with a product list,
 * opens the tab, then checks which offers appear and what the purchase, restore, checkout,
 * referral and legal actions show. Purchases go through PlayBillingStandIn, whose paid flag and
 * sales list the tests set and read to check verification, acknowledgement and consumption. The
 * helpers build on AppTest's waitFor, tap and press.
 */
package life.mykey.divinepath

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.AssistantVoice
import life.mykey.divinepath.network.RealtimeUsageMetrics
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.billing.sha256Hex
import life.mykey.divinepath.stubs.PlayBillingStandIn
import life.mykey.divinepath.stubs.PriceCatalogueStandIn
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {
    /**
     * Seeding runs before launch so the app finds the session at start. setUp receives the seeded
     * member to add purchases or usage before the screen opens. Waiting for the greeting confirms
     * the home screen loaded before tab-3 is pressed.
     */
    private fun openAccount(products: List<String>, setUp: (ReaderServiceStandIn.Seeded) -> Unit = {}): androidx.test.core.app.ActivityScenario<MainActivity> {
        setUp(savedMember(products = products))
        val scenario = launch()
        waitFor("Hello Test Reader")
        press("tab-3")
        return scenario
    }

    /**
     * Counts matching nodes instead of asserting on one, so it returns false rather than failing
     * when the offer is absent.
     */
    private fun hasOffer(offerId: String) = compose.onAllNodes(hasTestTag("offer-$offerId")).fetchSemanticsNodes().isNotEmpty()

    private fun openOffer(offerId: String) = press("offer-$offerId")

    /** Spends the whole monthly allowance through the mobile API, as four full conversations would. */
    private fun spendAllowance(member: ReaderServiceStandIn.Seeded) {
        val api = SecureMobileApiClient()
        // Each of the four rounds starts and completes a session with the member's token, so the
        // allowance is already used when the app launches.
        repeat(4) {
            val session = api.startVoiceSession(member.accessToken, member.requestId, AppLanguage.EN, AssistantVoice.FEMININE)
            api.completeVoiceSession(member.accessToken, member.requestId, session.sessionId, 900, RealtimeUsageMetrics("gpt-realtime", 0, 0, 0, 0, 0, 0, 0))
        }
    }

    @Test
    fun offersFollowTheVoicePlanAndOpenTheirSalesPage() {
        // A member owning voice_essential and full_report must see voice_plus; the assertion below
        // checks that the other three offers are absent.
        openAccount(listOf("voice_essential", "full_report"))
        openOffer("voice_plus")
        waitFor("Talk about your report with the voice assistant.")
        assertTrue(!hasOffer("voice_essential") && !hasOffer("voice_topup") && !hasOffer("full_report"))
    }

    @Test
    fun restoringNothingThenAnUnpaidPurchaseShowsItsMessage() {
        openAccount(listOf("voice_trial"))
        openOffer("full_report")
        // Waiting for an enabled buy button first makes sure billing is ready before restore runs.
        waitFor(hasText("Buy with Google Play") and isEnabled())
        tap("Restore my purchases")
        tap("Buy with Google Play")
        // With paid left false, the buy flow ends as cancelled and no sale is recorded.
        waitFor("Purchase cancelled.")
        assertTrue(PlayBillingStandIn.sales.isEmpty())
    }

    @Test
    fun aPaidReportIsVerifiedThenAcknowledged() {
        openAccount(listOf("voice_trial"))
        PlayBillingStandIn.paid = true
        openOffer("full_report")
        tap("Buy with Google Play")
        waitFor("Purchase confirmed. Thank you!")
        // single() also fails if more than one sale was recorded.
        assertTrue(PlayBillingStandIn.sales.single().acknowledged)
        // After the purchase the report offer must leave the account tab and then appear in the
        // library on tab-1.
        compose.waitUntil(5_000) { !hasOffer("full_report") }
        press("tab-1")
        waitFor(hasTestTag("library-full_report"))
    }

    @Test
    fun aReportOwnerSeesNoBillingMessageAtStart() {
        openAccount(listOf("voice_essential", "full_report")) {
            // Before launch, records an already acknowledged report purchase tied to this member
            // through hashes of its member id and request id. With nothing left to finish, no
            // billing message may appear.
            PlayBillingStandIn.sell(PriceCatalogueStandIn.REPORT_PRODUCT, "inapp", sha256Hex(it.memberId), sha256Hex("mdpf-report:${it.requestId}"))
                .acknowledged = true
        }
        openOffer("voice_plus")
        // The assertion runs inside the wait, so a billing message at any poll fails the test at
        // once. The wait itself ends when the buy button is enabled.
        compose.waitUntil(15_000) {
            assertTrue(compose.onAllNodes(hasTestTag("billing-message")).fetchSemanticsNodes().isEmpty())
            compose.onAllNodes(hasText("Buy with Google Play") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aPaidTopUpIsVerifiedThenConsumed() {
        // The allowance is spent before launch so the top-up offer can be opened.
        openAccount(listOf("voice_essential")) { spendAllowance(it) }
        PlayBillingStandIn.paid = true
        openOffer("voice_topup")
        tap("Buy with Google Play")
        waitFor("Purchase confirmed. Thank you!")
        // A top-up is checked for consumption, where the report above is checked for
        // acknowledgement.
        assertTrue(PlayBillingStandIn.sales.single().consumed)
    }

    @Test
    fun hostedCheckoutAndDirectOfferShowTheirMessages() {
        openAccount(listOf("voice_essential"))
        openOffer("voice_plus")
        // Both buttons end in messages here: the hosted checkout reports it is unavailable, and
        // the website offer is not sold in this edition.
        tap("Test checkout")
        waitFor("Test checkout is unavailable. Try again later.")
        tap("Buy on the website")
        waitFor("This offer is not sold in this edition of the app.")
    }

    @Test
    fun referralEnrolmentShowsTheDashboard() {
        openAccount(listOf("voice_trial"))
        tap("Open the programme")
        // Waiting for the percentage confirms the programme page loaded before enrolling.
        waitFor("20%")
        tap("Enrol me")
        waitFor("Your code:")
    }

    @Test
    fun aLegalDocumentOpensItsPage() {
        val scenario = openAccount(listOf("voice_trial"))
        tap("About and legal information")
        tap("Privacy policy")
        // Robolectric records started activities instead of opening them. The next one must be a
        // view intent for the English privacy page.
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://www.legal-docs.example/app-legal/?doc=privacy&lang=en", opened.dataString)
        }
    }
}
