/*
 * Unit-checks the pure rules behind the screens: password strength, which voice offers show, when
 * Play purchases may launch and how verified ones are settled, and the consistency checks on a
 * parsed action week. No app is launched; each test calls the rule objects directly with edge
 * cases and expects either a result or IllegalArgumentException.
 */
package life.mykey.divinepath

import androidx.test.ext.junit.runners.AndroidJUnit4
import life.mykey.divinepath.billing.PlayBillingPolicy
import life.mykey.divinepath.billing.PlayProductKind
import life.mykey.divinepath.billing.VerifiedPurchaseAction
import life.mykey.divinepath.domain.PasswordPolicy
import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.ServerPricingPlan
import life.mykey.divinepath.domain.ServerPricingTopUp
import life.mykey.divinepath.domain.VoiceOfferPolicy
import life.mykey.divinepath.network.parseActionWeek
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the screens rest on, each group with its edge cases. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun passwordPolicyNeedsEveryKindOfCharacter() {
        // Eight characters with an upper and a lower case letter, a digit and a symbol is the
        // accepted baseline.
        assertTrue(PasswordPolicy.evaluate("Abcdef1!").isValid)
        // Each failing case drops one requirement: seven characters, no upper case, no lower case,
        // no digit, no symbol. The password doubles as the assertion message.
        listOf("Abcde1!", "abcdef1!", "ABCDEF1!", "Abcdefg!", "Abcdefg1").forEach { assertFalse(it, PasswordPolicy.evaluate(it).isValid) }
    }

    @Test
    fun voiceOffersFollowThePlanAndTheBalance() {
        with(VoiceOfferPolicy.evaluate("trial", 0, 120)) { assertTrue(showEssential); assertFalse(showPlusUpgrade || showTopUp) }
        with(VoiceOfferPolicy.evaluate("trial", 60, 60)) { assertFalse(showEssential) }
        // A capitalised plan name still yields the upgrade, the top-up and the balance.
        with(VoiceOfferPolicy.evaluate("Essential", 600, 0)) { assertTrue(showPlusUpgrade && showTopUp && showBalance) }
        with(VoiceOfferPolicy.evaluate("plus", 0, 30)) { assertFalse(showTopUp || showPlusUpgrade); assertTrue(showBalance) }
        // Without a plan, none of the four offers shows, whatever the numbers.
        with(VoiceOfferPolicy.evaluate(null, 0, 0)) { assertFalse(showEssential || showPlusUpgrade || showBalance || showTopUp) }
    }

    @Test
    fun purchasesOpenOnlyForALiveFinalCatalogue() {
        // Only the discovery flag differs between the two catalogues; both list the same two plans
        // and top-up.
        fun catalog(discovery: Boolean) = PricingCatalog.fromServer(
            "v1", "USD", discovery, true, true, 10, 15,
            listOf(ServerPricingPlan("essential", "59", 60, "essential_id", true), ServerPricingPlan("plus", "119", 180, "plus_id", true)),
            ServerPricingTopUp("9.99", 60, "topup_id", true)
        )
        // A non-discovery catalogue launches its offers in the order essential, plus, top-up; a
        // discovery one launches none.
        assertEquals(listOf("voice_essential", "voice_plus", "voice_topup"), PlayBillingPolicy.launchableOffers(catalog(false)).map { it.offerId })
        assertTrue(PlayBillingPolicy.launchableOffers(catalog(true)).isEmpty())
        // A prorated upgrade is allowed only when a purchase token is given.
        assertTrue(PlayBillingPolicy.canUseProratedUpgrade(catalog(false), "token"))
        assertFalse(PlayBillingPolicy.canUseProratedUpgrade(catalog(false), null))
        assertEquals(PlayProductKind.ONE_TIME, PlayBillingPolicy.productKind("full_report"))
        // Top-ups are consumed so they can be bought again, while the report is only acknowledged.
        assertEquals(VerifiedPurchaseAction.CONSUME, PlayBillingPolicy.verifiedAction("voice_topup"))
        assertEquals(VerifiedPurchaseAction.ACKNOWLEDGE, PlayBillingPolicy.verifiedAction("full_report"))
        // A catalogue with 0 where the helper passes 10, and with no plans or top-up, must be
        // rejected.
        assertThrows(IllegalArgumentException::class.java) {
            PricingCatalog.fromServer("v1", "USD", false, true, true, 0, 15, emptyList(), null)
        }
    }

    @Test
    fun actionWeekIsRejectedWhenItsKeyDisagreesWithTheDoneDays() {
        // Builds a week starting on the 14th whose first `done` days are done. For done = 2, days
        // 14 and 15 are done, completedCount is 2, and the key lists their two actions.
        fun week(done: Int, unlocked: Boolean) = JSONObject().put("requestId", "42").put("weekStart", "2026-12-14")
            .put("days", JSONArray((0..6).map { day ->
                JSONObject().put("date", "2026-12-%02d".format(14 + day)).put("done", day < done).put("number", 5).put("source", "universal").put("action", "a$day")
            }))
            .put("weeklyKey", JSONObject().put("weekStart", "2026-12-14").put("weekEnd", "2026-12-20").put("completedCount", done)
                .put("threshold", 3).put("unlocked", unlocked).put("connection", "c").put("question", "q")
                .put("actions", JSONArray((0 until done).map { JSONObject().put("date", "2026-12-%02d".format(14 + it)).put("action", "a$it") })))
        // Three done days with unlocked true, and two with unlocked false, are consistent and
        // parse.
        assertTrue(parseActionWeek(week(3, true), "42", "2026-12-16").key!!.unlocked)
        assertFalse(parseActionWeek(week(2, false), "42", "2026-12-16").key!!.unlocked)
        // An unlocked key with only 2 days against a threshold of 3 throws
        // IllegalArgumentException. So does a request id other than the expected "42".
        assertThrows(IllegalArgumentException::class.java) { parseActionWeek(week(2, true), "42", "2026-12-16") }
        assertThrows(IllegalArgumentException::class.java) { parseActionWeek(week(3, true), "43", "2026-12-16") }
    }
}
