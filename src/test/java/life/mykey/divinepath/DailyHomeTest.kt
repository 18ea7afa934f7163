/*
 * Exercises the member home's daily action and weekly key, the daily key and evening review
 * notifications, boot rescheduling and the notification settings under Robolectric, driving the
 * app through the helpers inherited from AppTest. Notification checks read Robolectric's shadows
 * of NotificationManager and AlarmManager and look posted notifications up by the ids 8142 and
 * 8143. A tap on a notification is imitated by handing its saved content intent to the running
 * activity's onNewIntent. Tests that expect notifications call allowNotifications before
 * launching, so the permission and the scheduler are both in place first.
 */
package life.mykey.divinepath

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.DailyKeyBootReceiver
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.notifications.DailyKeyReceiver
import life.mykey.divinepath.notifications.EveningReview
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DailyHomeTest : AppTest() {
    /**
     * Both shadows are looked up again on every access, so each read reflects the current system
     * service of the test's context.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Grants POST_NOTIFICATIONS in the shadowed context, then enables the daily key scheduler, so
     * a test starts with both in place.
     */
    private fun allowNotifications() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DailyKeyNotificationScheduler.enable(context)
    }

    /** What a tap on the notification does to the running activity (CLEAR_TOP | SINGLE_TOP): onNewIntent. */
    private fun tapNotification(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, posted: android.app.Notification) {
        // The PendingIntent is never sent: Robolectric's shadow returns the Intent it wraps.
        // onNewIntent is protected, so it is reached by reflection.
        val intent = shadowOf(posted.contentIntent).savedIntent
        scenario.onActivity { android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent) }
    }

    @Test
    fun tickingTodaysActionCompletesTheDayInTheWeek() {
        savedMember()
        launch()
        // Pressing the toggle twice checks both directions: the count rises to 1 of 3, then the
        // undo brings it back to 0 of 3.
        press("daily-action-toggle")
        waitFor("Action completed · Undo")
        waitFor("1 of 3 days to unlock your key")
        press("daily-action-toggle")
        waitFor("I did this")
        waitFor("0 of 3 days to unlock your key")
    }

    @Test
    fun threeDoneDaysUnlockThatWeeksKey() {
        val member = savedMember()
        // Monday of the previous week. On a Wednesday, minusWeeks(1) gives the previous Wednesday
        // and with(MONDAY) moves back two days, so days 0, 1 and 2 mark Monday to Wednesday of
        // that week done.
        val lastMonday = LocalDate.now().minusWeeks(1).with(java.time.DayOfWeek.MONDAY)
        repeat(3) { day ->
            SecureMobileApiClient().setActionDone(
                member.accessToken, member.requestId, lastMonday.plusDays(day.toLong()).toString(),
                TimeZone.getDefault().id, "en", true, 5, "universal"
            )
        }
        launch()
        // The row label embeds that Monday in ISO form, as LocalDate.toString prints it.
        tap("Week of $lastMonday · 3/3")
        waitFor("Key unlocked")
    }

    @Test
    fun dailyAlarmPostsThePersonalKeyAndItsTapOpensTheHome() {
        savedMember(products = listOf("voice_trial", "annual_forecasts"))
        allowNotifications()
        val scenario = launch()
        waitFor("Hello Test Reader")
        // The receiver is fired only once the daily_forecast_numbers preferences hold more than
        // ten entries, waiting up to 15 seconds.
        compose.waitUntil(15_000) { context.getSharedPreferences("daily_forecast_numbers", 0).all.size > 10 }
        // Calls the alarm's receiver directly with an empty Intent instead of waiting for
        // AlarmManager to fire.
        DailyKeyReceiver().onReceive(context, Intent())
        val posted = notifications.getNotification(8142)
        assertNotNull(posted)
        assertTrue(shadowOf(posted).contentTitle.toString().contains("Your personal day"))
        // After posting, an alarm must still be pending.
        assertNotNull(alarms.peekNextScheduledAlarm())
        // The settings tab is opened first, so the tap on the notification must bring the home
        // greeting back.
        press("tab-3")
        waitFor("Sign out")
        tapNotification(scenario, posted)
        waitFor("Hello Test Reader")
    }

    @Test
    fun eveningReviewNotificationOpensTheReviewOfTheDay() {
        savedMember()
        allowNotifications()
        val scenario = launch()
        waitFor("I did this")
        // A Calendar for today at 20:30 in the default time zone is passed as the delivery time.
        EveningReview.deliver(context, Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 30) })
        val posted = notifications.getNotification(8143)
        assertNotNull(posted)
        tapNotification(scenario, posted)
        waitFor("My evening reflection")
        // After leaving the home and returning, no node may still contain the reflection title.
        press("tab-1")
        press("tab-0")
        waitFor("I did this")
        assertTrue(compose.onAllNodes(hasText("My evening reflection", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aSecondMembersSignInSchedulesTheEveningReview() {
        savedMember()
        ReaderServiceStandIn.seedMember("second@example.test", displayName = "Second Reader")
        allowNotifications()
        launch()
        waitFor("Hello Test Reader")
        press("tab-3")
        tap("Sign out")
        tap("Continue with my email")
        tap("I already have an account")
        signIn("second@example.test", "Stand-in#1")
        waitFor("Hello Second Reader")
        // Passes only if one scheduled alarm wraps an intent whose action is EveningReview.ACTION
        // after the second member signs in.
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == EveningReview.ACTION })
    }

    @Test
    fun bootReschedulesTheDailyKeyAlarm() {
        allowNotifications()
        // Every alarm set by enabling is cancelled, iterating over a copy, so the single alarm
        // counted afterwards can only come from the boot receiver.
        alarms.scheduledAlarms.toList().forEach { context.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        DailyKeyBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun settingsTurnTheDailyKeyOffAndSwitchTheLanguage() {
        savedMember()
        allowNotifications()
        launch()
        waitFor("Hello Test Reader")
        press("tab-3")
        press("My daily key")
        // The switch-off is checked on the scheduler's stored state, polled for up to five
        // seconds, not on the screen.
        compose.waitUntil(5_000) { !DailyKeyNotificationScheduler.isEnabled(context) }
        // After FR is chosen, both the settings title and the home greeting are expected in
        // French.
        tap("FR")
        waitFor("Réglages")
        press("tab-0")
        waitFor("Bonjour Test Reader")
    }

    @Test
    fun aRefusedPermissionLeavesTheDailyKeyOff() {
        savedMember()
        val scenario = launch()
        waitFor("Hello Test Reader")
        press("tab-3")
        press("My daily key")
        // The denial is delivered by hand through onRequestPermissionsResult, using the request
        // Robolectric recorded.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // With the permission refused, the switch stays off and no node tagged reminder-time
        // exists.
        compose.onNodeWithTag("My daily key").assertIsOff()
        assertTrue(compose.onAllNodes(hasTestTag("reminder-time")).fetchSemanticsNodes().isEmpty())
    }
}
