/*
 * Posts one evening reflection notification per day for a bound member and report. bind stores the
 * pair and calls schedule, which sets an AlarmManager alarm that broadcasts ACTION to
 * DailyKeyReceiver. deliver then fetches the live action week under short timeouts and passes it
 * to post. post builds the title and body, shows the notification and records the day under
 * "sent". All state lives in one private SharedPreferences file named after the channel: the
 * toggle, the pair, the scheduled and sent dates, and a same-day cache written by rememberDay.
 */
package life.mykey.divinepath.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import life.mykey.divinepath.MainActivity
import life.mykey.divinepath.R
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.domain.universalDay
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.SecureMobileApiClient
import java.util.Calendar

object EveningReview {
    /**
     * Serves as the request code of both PendingIntents and as the notification id, so cancel
     * removes the pending alarm and any review already shown.
     */
    private const val ID = 8143
    private const val CHANNEL = "evening_review"
    const val ACTION = "life.mykey.divinepath.EVENING"
    private fun prefs(c: Context) = c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
    /**
     * Defaults to true when the key has never been written.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)
    /**
     * The toggle is saved first, so schedule reads the new value; schedule can still return early
     * on its other conditions.
     */
    fun enable(c: Context, value: Boolean) { prefs(c).edit().putBoolean("enabled", value).apply(); if (value) schedule(c) else cancel(c) }
    fun bind(c: Context, member: String, report: String) {
        val p = prefs(c)
        // Rebinding the same member and report does nothing, so today's cache and the sent marker
        // survive. A different pair cancels the alarm and wipes all state except the enabled
        // toggle, then schedules the review again for the new pair.
        if (member == p.getString("member", null) && report == p.getString("report", null)) return
        clear(c)
        p.edit().putString("member", member).putString("report", report).apply()
        schedule(c)
    }
    /**
     * The toggle is read before the wipe and written back, so a user's opt-out survives rebinding
     * and clearing, while the pair, dates and cache are all dropped.
     */
    fun clear(c: Context) { cancel(c); val value = enabled(c); prefs(c).edit().clear().putBoolean("enabled", value).apply() }
    /** Caches today's completion state and personal number for the bound member and report. */
    fun rememberDay(c: Context, member: String, report: String, date: String, week: ActionWeek) {
        val p = prefs(c)
        // Ignores a week that lacks the date or belongs to a pair other than the bound one, so a
        // stale response cannot overwrite the cache.
        if (week.days.none { it.date == date } || p.getString("member", null) != member || p.getString("report", null) != report) return
        // Only today's date is cached; post also compares cachedDate with today before trusting
        // done or personal.
        if (date != DailyKeyNotificationScheduler.dateKey(Calendar.getInstance())) return
        // personal falls back from the day to the week and then to 0, which post rejects because
        // it only accepts 1..9.
        val day = week.days.first { it.date == date }; p.edit().putString("cachedDate", date).putBoolean("done", day.done).putInt("personal", day.personalDay ?: week.personalDay ?: 0).apply()
    }
    /**
     * The same request code and action give the same PendingIntent on every call, so a new
     * schedule replaces the previous alarm and cancel matches it.
     */
    private fun alarm(c: Context) = PendingIntent.getBroadcast(c, ID, Intent(c, DailyKeyReceiver::class.java).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    fun cancel(c: Context) { c.getSystemService(AlarmManager::class.java).cancel(alarm(c)); c.getSystemService(NotificationManager::class.java).cancel(ID) }
    fun schedule(c: Context, restore: Boolean = false) {
        if (!enabled(c) || !DailyKeyNotificationScheduler.isEnabled(c) || !DailyKeyNotificationScheduler.canPost(c) || prefs(c).getString("member", null) == null) return
        val now = Calendar.getInstance(); val today = DailyKeyNotificationScheduler.dateKey(now); val p = prefs(c)
        // Example: with restore set at 20:40, a scheduled date of today and a sent date of
        // yesterday, catchUp is true; at 22:10, or with sent equal to today, it is false.
        val catchUp = restore && now[Calendar.HOUR_OF_DAY] in 20..21 && p.getString("scheduled", null) == today && p.getString("sent", null) != today
        val next = DailyKeyNotificationScheduler.nextDelivery(now, 20 * 60, catchUp)
        // Stores the date the alarm targets, which lets a later restore tell whether today's
        // review was due but not sent.
        p.edit().putString("scheduled", DailyKeyNotificationScheduler.dateKey(next)).apply()
        val alarms = c.getSystemService(AlarmManager::class.java); val operation = alarm(c)
        // If the exact alarm is refused with a SecurityException, execution falls through to the
        // inexact alarm, which the system may delay.
        if (DailyKeyNotificationScheduler.canDeliverExactly(c)) try { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, operation); return } catch (e: SecurityException) {}
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, operation)
    }
    fun deliver(c: Context, now: Calendar = Calendar.getInstance()) {
        val p = prefs(c); val member = p.getString("member", null) ?: return; val report = p.getString("report", null) ?: return
        // Example: at 19:59 nothing happens; from 20:00 onward, the first successful post of the
        // day blocks later ones.
        if (now[Calendar.HOUR_OF_DAY] < 20) return; val today = DailyKeyNotificationScheduler.dateKey(now); if (today == p.getString("sent", null)) return
        val lang = HomeEngagementStore(c).language()
        // A missing session, a timeout or any other failure yields null, and post then relies only
        // on cached data.
        val week = runCatching {
            MobileSessionStore(c).load()?.let { session -> SecureMobileApiClient(connectTimeoutMs = 1800, readTimeoutMs = 2300).actionWeek(session.accessToken, report, today, now.timeZone.id, lang.name.lowercase()) }
        }.getOrNull()
        post(c, member, report, now, lang, week)
    }
    internal fun post(c: Context, member: String, report: String, now: Calendar, lang: AppLanguage, live: ActionWeek?) {
        val p = prefs(c); val today = DailyKeyNotificationScheduler.dateKey(now)
        // This check is repeated here because post is also reachable without going through
        // deliver.
        if (today == p.getString("sent", null)) return
        // The cache is refreshed before the gating checks, so the done flag read below reflects
        // the live week when one arrived.
        live?.let { rememberDay(c, member, report, today, it) }
        if (!enabled(c) || !DailyKeyNotificationScheduler.isEnabled(c) || !DailyKeyNotificationScheduler.hasPermission(c) || member != p.getString("member", null) || report != p.getString("report", null)) return
        val cachedToday = today == p.getString("cachedDate", null)
        val done = cachedToday && p.getBoolean("done", false)
        val day = live?.days?.firstOrNull { it.date == today }
        // Tries the live day, the live week, today's cached value if it is in 1..9, and finally
        // the scheduler's cached number; null means no personal number is known.
        val personalDay = day?.personalDay ?: live?.personalDay ?: p.getInt("personal", 0).takeIf { cachedToday && it in 1..9 } ?: DailyKeyNotificationScheduler.cachedPersonalNumber(c, member, today)
        val personal = personalDay != null
        // Example: with no personal number, the universal day is used and the title becomes the
        // "Universal day" variant.
        val number = personalDay ?: universalDay(now)
        val title = if (personal) pick(lang, "Ton jour personnel $number", "Your personal day $number", "Tu día personal $number")
        else pick(lang, "Ton bilan · Jour universel $number", "Evening reflection · Universal day $number", "Tu balance · Día universal $number")
        val lead = if (done) pick(lang, "Bravo pour ton action d’aujourd’hui !", "Well done on today’s action!", "¡Felicidades por tu acción de hoy!")
        else pick(lang, "Prends un moment pour toi ce soir.", "Take a moment for yourself tonight.", "Regálate un momento esta noche.")
        // The action is quoted only when the live day is marked done and its text is not blank.
        val action = day?.takeIf { it.done }?.action?.takeIf(String::isNotBlank)
        // Takes the reading's first sentence and ends it with exactly one period. For example,
        // "Trust yourself. Act now." becomes "Trust yourself." It is used only for personal days.
        val tone = if (personal) (day?.reportReading ?: DailyKeyNotificationScheduler.themes(c, member, lang)[today])?.substringBefore(". ")?.trim()?.trimEnd('.')?.let { "$it." } else null
        val actionText = action?.let { pick(lang, "Ton geste : « $it »", "Your action: “$it”", "Tu acción: «$it»") }
        // The body is the lead, then the action text or else the tone, then the question; a
        // missing part is skipped, not left blank.
        val body = listOfNotNull(lead, actionText ?: tone, eveningQuestion(number, lang)).joinToString(" ")
        val manager = c.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, pick(lang, "Bilan du soir", "Evening reflection", "Balance de la noche"), NotificationManager.IMPORTANCE_DEFAULT))
        // The extras carry today's date, the member and the report, so the opened screen can show
        // this specific review.
        val intent = Intent(c, MainActivity::class.java).setAction(ACTION).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_daily_key", true).putExtra("reviewDay", today).putExtra("reviewMember", member).putExtra("reviewReport", report)
        val open = PendingIntent.getActivity(c, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_daily_lotus).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentTitle(title)
            .setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).build()
        // "sent" is written only after notify, so an early return anywhere above leaves the day
        // still eligible.
        manager.notify(ID, notification); p.edit().putString("sent", today).apply()
    }
}

/**
 * Numbers 1 to 8 each have their own question; every other value, including 0 and 9, gets the
 * closing-of-the-day question.
 */
fun eveningQuestion(number: Int, lang: AppLanguage): String = when (number) {
    1 -> pick(lang, "Quel petit début aimerais-tu retenir de ta journée ?", "What small beginning would you like to remember from today?", "¿Qué pequeño comienzo te gustaría recordar de hoy?")
    2 -> pick(lang, "Quel échange t’a fait du bien aujourd’hui ?", "Which conversation felt good to you today?", "¿Qué conversación te hizo bien hoy?")
    3 -> pick(lang, "Qu’as-tu trouvé le moyen d’exprimer à ta façon ?", "What did you find a way to express in your own words?", "¿Qué encontraste la manera de expresar a tu modo?")
    4 -> pick(lang, "Quel petit geste t’a donné un peu plus de stabilité ?", "What small step helped you feel a little more grounded?", "¿Qué pequeño paso te ayudó a sentir más estabilidad?")
    5 -> pick(lang, "Qu’as-tu aimé découvrir en changeant un peu ta routine ?", "What did you enjoy discovering when your routine shifted?", "¿Qué te gustó descubrir al cambiar un poco tu rutina?")
    6 -> pick(lang, "À quel moment as-tu pris soin de toi ou de quelqu’un ?", "When did you make room to care for yourself or someone else?", "¿En qué momento te diste espacio para cuidarte o cuidar a alguien?")
    7 -> pick(lang, "Qu’as-tu compris en prenant un moment de recul ?", "What became clearer when you took a step back?", "¿Qué viste con más claridad al tomarte un momento de calma?")
    8 -> pick(lang, "Quelle décision t’a rapproché de ce qui compte pour toi ?", "Which decision brought you closer to something that matters to you?", "¿Qué decisión te acercó a algo que te importa?")
    else -> pick(lang, "Qu’aimerais-tu laisser derrière toi ce soir ?", "What would you like to let go of tonight?", "¿Qué te gustaría dejar atrás esta noche?")
}
