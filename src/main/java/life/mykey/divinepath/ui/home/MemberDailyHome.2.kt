package life.mykey.divinepath.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Calendar
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler

private fun readResumedCalendar(state: MutableState<Calendar>): Calendar {
    return state.value
}

private fun readResumeCount(state: MutableIntState): Int {
    return state.intValue
}

private fun readSelectedDayIndex(state: MutableIntState): Int {
    return state.intValue
}

// Refreshes the visible day on resume and silences playback once the screen stops.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle?,
    sounds: ActionSounds,
    resumedCalendar: MutableState<Calendar>,
    resumeCount: MutableIntState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Capture a fresh calendar on each resume, so a day that changed while the screen was
            // in the background is picked up.
            resumedCalendar.value = Calendar.getInstance()
            // The counter changes on every resume, so readers can react to each resume even if the
            // calendar reads the same.
            resumeCount.intValue = readResumeCount(resumeCount) + 1
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // Stop only pauses playback; the sounds are released on dispose, since the screen may
            // resume after a stop.
            sounds.stop()
        }
    }
    // With a null lifecycle no observer is added, but dispose still releases the sounds.
    lifecycle?.addObserver(observer)
    return onDispose { disposeLifecycleEvent(lifecycle, observer, sounds) }
}

private fun disposeLifecycleEvent(lifecycle: Lifecycle?, observer: LifecycleEventObserver, sounds: ActionSounds) {
    // The observer is removed before the release, so no later event calls stop on released sounds.
    lifecycle?.removeObserver(observer)
    sounds.release()
}

private fun readActionWeek(state: MutableState<ActionWeek>): ActionWeek {
    return state.value
}

private fun readPendingChange(state: MutableState<ActionChange>): ActionChange {
    return state.value
}

private fun readActionDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeActionDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSwipeRevealIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun createDeliveredState(delivered: DailyKeyNotificationScheduler.Delivered?): MutableState<Boolean> {
    // Starts true only when a Delivered value is passed; null gives false.
    return mutableStateOf(delivered != null)
}

private fun readNotificationDelivered(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeNotificationDelivered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
