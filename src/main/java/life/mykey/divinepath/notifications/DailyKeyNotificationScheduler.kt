/*
 * Schedules and posts a once-a-day reminder notification, with all state in two SharedPreferences
 * files: PREFS holds settings, consent and the last delivery record, while DAYS holds the selected
 * member's per-date numbers and per-language theme lines. enable, setTime and schedule arm one
 * alarm aimed at DailyKeyReceiver, which calls showNow and then schedule again, so each firing
 * arms the next. showNow uses today's cached personal number or falls back to the universal day,
 * posts localized text and writes the delivery record that delivered and schedule's catch-up check
 * read later. memberDays, saveDays and clearMember keep the DAYS store tied to the member ID
 * stored inside it.
 */
package life.mykey.divinepath.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import life.mykey.divinepath.MainActivity
import life.mykey.divinepath.R
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.dailyAdvice
import life.mykey.divinepath.domain.dailyAdviceTitle
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.domain.universalDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds only constants, so every method takes a Context and reads or writes SharedPreferences
 * directly.
 */
object DailyKeyNotificationScheduler {
    private const val PREFS = "mykey_notifications" // Stores reminder preferences and duplicate-delivery state
    private const val ENABLED = "daily_key_enabled" // Marks whether the daily reminder is switched on
    private const val DAYS = "daily_forecast_numbers" // Keeps daily-forecast numbers for the currently selected member
    private const val REQUEST_CODE = 8142 // Reuses the same operating-system alarm so setting a new time replaces the previous one
    private const val CHANNEL_ID = "daily_key" // Groups the reminder under one system notification channel

    /**
     * Opens the same PREFS file that reminderMinutes, setTime, isEnabled and enable open directly,
     * so both routes share one store.
     */
    private fun settings(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys take the form prompt_<id>, and a missing key reads as false, so each prompt counts as
     * unhandled until markPromptHandled runs for that id.
     */
    fun promptHandled(context: Context, id: String): Boolean =
        settings(context).getBoolean("prompt_$id", false)

    fun markPromptHandled(context: Context, id: String) {
        settings(context).edit().putBoolean("prompt_$id", true).apply() // Never ask the same Daily Key question again after this answer
    }

    /**
     * Read only by showNow, as one condition of the Sunday invitation.
     */
    fun setFreeReader(context: Context, free: Boolean) {
        settings(context).edit().putBoolean("free_reader", free).apply()
    }

    /**
     * The member comes from the DAYS store, so if no member is stored yet, the saved consent is
     * null even when enabled is true.
     */
    fun setInvitations(context: Context, enabled: Boolean) {
        val member = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE).getString("member", null)
        settings(context).edit().putString("invite_member", if (enabled) member else null).apply() // Consent is bound to the current member ID and cleared when turned off
    }

    /**
     * Also cancels the evening review and dismisses any posted daily notification, which uses
     * REQUEST_CODE as its notification ID.
     */
    fun disable(context: Context) {
        EveningReview.cancel(context)
        settings(context).edit().putBoolean(ENABLED, false).apply()
        val intent = Intent(context, DailyKeyReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled.
        val pending =
            PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pending != null) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending) // Removing the stored flag is not enough: the already scheduled alarm must be revoked too
        }
        NotificationManagerCompat.from(context).cancel(REQUEST_CODE)
    }

    /**
     * Uses the Calendar's own time zone and the US locale, so the key always has ASCII digits in
     * yyyy-MM-dd form and matches the date keys showNow reads.
     */
    fun dateKey(date: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = date.timeZone }.format(date.time)

    /**
     * Returns null unless all three fields agree. A missing number reads as 0, which falls outside
     * 1..9 and counts as no record.
     */
    fun delivered(context: Context, member: String): Delivered? {
        val store = settings(context)
        if (store.getString("sent_member", null) != member) return null // Delivery records are scoped to one member
        val date = store.getString("sent_date", null) ?: return null
        val number = store.getInt("sent_number", 0).takeIf { it in 1..9 } ?: return null
        return Delivered(date, number, store.getBoolean("sent_personal", false))
    }

    /**
     * Returns every Int entry as date to number. The member entry and the theme lines are Strings,
     * so the as? Int cast filters them out. apply updates the in-memory copy at once, so after a
     * reset this read already sees the cleared store and returns an empty map.
     */
    fun memberDays(context: Context, memberId: String, eligible: Boolean): Map<String, Int> {
        val store = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE)
        if (store.getString("member", null) != memberId || !eligible) {
            store.edit().clear().putString("member", memberId).apply() // A different member or lost eligibility invalidates the stored forecasts
        }
        return store.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()
    }

    /**
     * Date keys come from the caller as given. A theme is dropped when its date is not in days or
     * its line is blank.
     */
    fun saveDays(context: Context, memberId: String, days: Map<String, Int>, source: AppLanguage, themes: Map<String, String>) {
        val store = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE)
        if (store.getString("member", null) != memberId) return // Ignores values computed for a member that is no longer selected
        store.edit().apply {
            days.forEach { (date, value) -> putInt(date, value) }
            // Themes are kept per source language and only for days that were saved
            themes.forEach { (date, line) -> if (date in days && line.isNotBlank()) putString("reading_${source.name}_$date", line) }
            apply()
        }
    }

    /**
     * Removes the reading_<language name>_ prefix so the result is keyed by date. Themes saved
     * under another source language are left out, and another member gets an empty map.
     */
    fun themes(context: Context, memberId: String, language: AppLanguage): Map<String, String> {
        val store = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE)
        if (store.getString("member", null) != memberId) return emptyMap()
        val prefix = "reading_${language.name}_"
        return store.all.mapNotNull { (key, value) ->
            if (key.startsWith(prefix) && value is String) key.removePrefix(prefix) to value else null
        }.toMap()
    }

    /**
     * Returns null when the store belongs to another member or the date has no number in 1..9. The
     * getInt default of 0 maps to null through the range check.
     */
    internal fun cachedPersonalNumber(context: Context, member: String, date: String): Int? {
        val store = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE)
        return store.takeIf { it.getString("member", null) == member }?.getInt(date, 0)?.takeIf { it in 1..9 }
    }

    /**
     * sent_number and sent_personal stay behind, but delivered returns null without sent_member,
     * so they are no longer read. Clearing DAYS also removes the member key, so showNow returns
     * early until memberDays stores a member again.
     */
    fun clearMember(context: Context) {
        EveningReview.clear(context)
        context.getSharedPreferences(DAYS, Context.MODE_PRIVATE).edit().clear().apply() // Erases all stored forecast numbers and themes
        settings(context).edit().remove("sent_member").remove("sent_date").apply()
        NotificationManagerCompat.from(context).cancel(REQUEST_CODE)
    }

    /**
     * The default of 8 * 60 + 30 = 510 minutes means 08:30. nextDelivery splits the value with /
     * 60 and % 60.
     */
    fun reminderMinutes(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("minutes", 8 * 60 + 30)

    /**
     * The value is not range-checked here before nextDelivery uses it.
     */
    fun setTime(context: Context, minutes: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("minutes", minutes).apply()
        schedule(context) // A changed time replaces the alarm immediately
    }

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)

    /**
     * Before Android 13 there is no runtime notification permission, so posting counts as allowed.
     */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Also false when the user has switched off all app notifications or set this channel to none.
     * A channel that showNow has not created yet does not block.
     */
    fun hasPermission(context: Context): Boolean {
        if (!canPost(context) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL_ID)
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    /**
     * Before Android 12, exact alarms need no special access.
     */
    fun canDeliverExactly(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * The flag is stored before scheduling. schedule returns early without permission, so the flag
     * can be on with no alarm armed until schedule runs again.
     */
    fun enable(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, true).apply()
        schedule(context)
    }

    /**
     * Example with minutes 510: at 07:00 the result is 08:30 today. At 09:00 it is 08:30 tomorrow,
     * or now plus one second when catchUp is set. A time exactly equal to now counts as past.
     */
    internal fun nextDelivery(now: Calendar, minutes: Int, catchUp: Boolean): Calendar =
        (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            when {
                timeInMillis > now.timeInMillis -> Unit
                catchUp -> timeInMillis = now.timeInMillis + 1_000L // Delivers a missed reminder for today almost immediately
                else -> add(Calendar.DAY_OF_YEAR, 1)
            }
        }

    /**
     * EveningReview is scheduled first, so it is kept even when the daily reminder is disabled or
     * lacks permission. restore is passed when alarms must be rebuilt, which enables the catch-up
     * case.
     */
    fun schedule(context: Context, restore: Boolean = false) {
        EveningReview.schedule(context, restore)
        if (!isEnabled(context) || !hasPermission(context)) return
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and component with FLAG_UPDATE_CURRENT reuse one PendingIntent, so
        // each new alarm replaces the previous one.
        val pending =
            PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(context, DailyKeyReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val now = Calendar.getInstance()
        val preferences = settings(context)
        val today = dateKey(now)
        // Catch-up needs an alarm recorded for today and no delivery recorded today. Example: the
        // reminder was due at 08:30, alarms are restored at 10:00, and sent_date is older, so the
        // reminder fires one second from now instead of tomorrow.
        val catchUp = restore &&
            preferences.getString("scheduled_date", null) == today &&
            preferences.getString("sent_date", null) != today
        val next = nextDelivery(
            now, reminderMinutes(context), catchUp
        )
        // Stores the date the alarm targets, which the catch-up check compares against the next
        // time alarms are restored.
        settings(context).edit().putString("scheduled_date", dateKey(next)).apply()
        // Without exact-alarm access, this falls through to the inexact call below, which the
        // system may defer.
        if (canDeliverExactly(context)) {
            try {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, pending)
                return
            } catch (_: SecurityException) {
                // The permission can be revoked by Android between the check and alarm creation; the fallback keeps the reminder alive
            }
        }
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, pending)
    }

    /**
     * Returns silently when reminders are off, permission is missing, no member is stored, or
     * today is already recorded as sent.
     */
    fun showNow(context: Context) {
        if (!isEnabled(context) || !hasPermission(context)) return
        val stored = context.getSharedPreferences(DAYS, Context.MODE_PRIVATE)
        val member = stored.getString("member", null) ?: return
        val todayCalendar = Calendar.getInstance()
        // delivered already rejects records for another member, so only a matching member's date
        // is compared.
        val alreadySentToday = delivered(context, member)?.date == dateKey(todayCalendar)
        if (alreadySentToday) return // Never posts the daily reminder twice on the same day
        // Only the DAYS entry keyed by today's dateKey is used. If it is missing or outside 1..9,
        // universalDay supplies the number and the heading says universal.
        val personal = stored.getInt(dateKey(todayCalendar), 0).takeIf { it in 1..9 }
        val day = personal ?: universalDay(todayCalendar)
        val language = HomeEngagementStore(context).language()
        val heading = if (personal != null) {
            pick(language, "Ton jour personnel $day", "Your personal day $day", "Tu día personal $day")
        } else {
            pick(language, "Jour universel $day", "Universal day $day", "Día universal $day")
        }
        // The invitation is added only on Sundays, only without a personal number, only for a free
        // reader, and only when consent was given for the current member.
        val sundayInvitation = personal == null &&
            todayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY &&
            settings(context).getBoolean("free_reader", false) &&
            settings(context).getString("invite_member", null) == stored.getString("member", null) // Disabling invitations erases the consent before the next alarm can run
        val advice = buildString {
            // substringBefore returns the whole text when it has no period, and one period is
            // appended either way.
            append(dailyAdvice(day, language).substringBefore('.')) // Keeps only the first sentence to make the notification compact
            append('.')
            if (sundayInvitation) {
                append(' ')
                append(
                    pick(
                        language,
                        "Découvre aussi ce que ton rapport révèle sur les choix qui se répètent dans ta vie.",
                        "Explore what your report can reveal about the choices you keep making.",
                        "Descubre lo que tu informe puede revelar sobre las decisiones que se repiten en tu vida."
                    )
                )
            }
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not override the importance the user chose,
        // so this call runs before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, dailyAdviceTitle(language), NotificationManager.IMPORTANCE_DEFAULT))
        val openApp = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top is reused and gets
            // the open_daily_key extra through a new intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_daily_key", true)
        }
        val openPending =
            PendingIntent.getActivity(context, REQUEST_CODE, openApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_daily_lotus)
            .setContentTitle("${dailyAdviceTitle(language)} · $heading")
            .setContentText(advice)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setStyle(NotificationCompat.BigTextStyle().bigText(advice))
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(REQUEST_CODE, notification) // The same identifier replaces any earlier daily notification
        settings(context).edit()
            .putString("sent_member", member) // Delivery is acknowledged only after Android has accepted the notification object
            .putString("sent_date", dateKey(todayCalendar))
            .putInt("sent_number", day)
            .putBoolean("sent_personal", personal != null)
            .apply() // A failure before this point leaves the daily number eligible for a later retry
    }

    /**
     * number is in 1..9 because of delivered's filter, and personal tells whether it was a
     * personal number rather than the universal day.
     */
    data class Delivered(val date: String, val number: Int, val personal: Boolean)
}
