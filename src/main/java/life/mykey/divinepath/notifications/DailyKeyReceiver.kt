/*
 * Handles the alarm broadcasts. The evening-review action runs delivery and rescheduling on a
 * worker thread, while any other intent is treated as the daily reminder, which posts the
 * notification and then arms the next alarm.
 */
package life.mykey.divinepath.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DailyKeyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == EveningReview.ACTION) {
            // goAsync keeps the broadcast alive after onReceive returns, and nested finally blocks
            // make sure finish is always called.
            val pending = goAsync()
            // The evening review is delivered off the main thread
            Thread {
                try {
                    EveningReview.deliver(context)
                } finally {
                    try {
                        EveningReview.schedule(context) // Tomorrow's review is scheduled even when delivery fails
                    } finally {
                        pending.finish()
                    }
                }
            }.start()
            return
        }
        DailyKeyNotificationScheduler.showNow(context)
        // Each alarm fires once, so this arms the next one even when showNow returned early.
        DailyKeyNotificationScheduler.schedule(context)
    }
}
