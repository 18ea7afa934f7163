/*
 * Passes the context to DailyKeyNotificationScheduler.schedule with the flag true whenever a
 * broadcast arrives.
 */
package life.mykey.divinepath.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-schedules the daily-key reminder after boot. */
class DailyKeyBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The intent is never read, so every broadcast this receiver gets reschedules the reminder
        // the same way.
        DailyKeyNotificationScheduler.schedule(context, true)
    }
}
