package life.mykey.divinepath.ui.home

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.dailyAdvice
import life.mykey.divinepath.domain.dailyReading
import life.mykey.divinepath.domain.universalDay
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.ui.theme.deepIndigo
import life.mykey.divinepath.ui.theme.divineGold
import life.mykey.divinepath.ui.theme.ivory
import life.mykey.divinepath.ui.theme.tealDeep

@Composable
fun MemberDailyHome(
    language: AppLanguage,
    displayName: String?,
    days: Map<String, Int>,
    delivered: DailyKeyNotificationScheduler.Delivered?,
    themes: Map<String, String>,
    sync: suspend (String, String, ActionChange?) -> ActionWeek,
    reviewDate: String? = null,
    onToday: () -> Unit
) {
    val today = remember { mutableStateOf(Calendar.getInstance()) }
    val dayIndex = remember { mutableIntStateOf(0) }
    val celebrations = remember { mutableIntStateOf(0) }
    // Null when the context is not a LifecycleOwner; then no events are observed.
    val lifecycle = LocalContext.current.let { it as? LifecycleOwner }?.lifecycle
    val app = LocalContext.current.applicationContext
    val sounds = remember(app) { ActionSounds(app) }
    val pulse = remember { Animatable(0f) }

    // Pulse once per celebration, unless system animations are switched off.
    LaunchedEffect(celebrations.intValue) {
        // The count starts at 0, so the first composition does not pulse; an animator scale of 0
        // skips it.
        if (celebrations.intValue > 0 &&
            Settings.Global.getFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        ) {
            pulse.animateTo(1f, tween(180))
            pulse.animateTo(0f, tween(450))
        }
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            when (lifecycleEvent) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
                    today.value = Calendar.getInstance()
                    // Bumping this restarts the midnight timer and reloads the week.
                    dayIndex.intValue += 1
                }

                Lifecycle.Event.ON_DESTROY -> sounds.release()
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        // Release runs both here and on ON_DESTROY, so it may run twice.
        onDispose { lifecycle?.removeObserver(observer); sounds.release() }
    }
    // Restarts when the zone changes or the screen comes back, so the midnight wait uses the
    // current clock.
    LaunchedEffect(today.value.timeZone.id, dayIndex.intValue) {
        while (true) {
            val midnight = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // At least 1 ms, so a clock already past midnight cannot give a zero or negative wait.
            delay((midnight.timeInMillis - System.currentTimeMillis()).coerceAtLeast(1))
            today.value = Calendar.getInstance()
        }
    }
    val systemToday = DailyKeyNotificationScheduler.dateKey(today.value)
    // A review date wins over the delivered notification's date, which wins over the system date.
    val activeDate = reviewDate ?: delivered?.date ?: systemToday
    val tz = today.value.timeZone.id
    val locale = Locale.forLanguageTag(language.name.lowercase(Locale.ROOT))
    // Keyed on date, zone and language so each day's state starts fresh; saving starts true until
    // the first load ends.
    val response = remember(activeDate, tz, language) { mutableStateOf<ActionWeek?>(null) }
    val change = remember(activeDate, tz, language) { mutableStateOf<ActionChange?>(null) }
    val saveError = remember(activeDate, tz, language) { mutableStateOf(false) }
    val loadError = remember(activeDate, tz, language) { mutableStateOf(false) }
    val saving = remember(activeDate, tz, language) { mutableStateOf(true) }
    // Runs always use the newest sync lambda without restarting on a new one.
    val latestSync = rememberUpdatedState(sync)
    val refresh = remember { mutableIntStateOf(0) }
    val week = response.value?.days
    // Reruns when the date, zone or language changes, when the screen starts or resumes, and when
    // refresh is bumped.
    LaunchedEffect(activeDate, tz, language, dayIndex.intValue, refresh.intValue) {
        saving.value = true
        // A pending change at the start of this run marks a save as underway.
        saveError.value = change.value != null
        loadError.value = false
        try {
            val previous = response.value
            val changing = change.value
            // Any pending change is sent along with the load and cleared once it returns or fails.
            val loaded = latestSync.value(activeDate, tz, changing)
            response.value = loaded
            change.value = null
            // Celebrate only on a real not-done to done flip for the active date caused by this
            // change, and only while resumed; a missing lifecycle counts as resumed.
            if (changing?.done == true &&
                previous?.days?.firstOrNull { it.date == activeDate }?.done == false &&
                loaded.days.firstOrNull { it.date == activeDate }?.done == true &&
                lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false
            ) {
                celebrations.intValue += 1
                // Sound errors are swallowed so they are not reported as a load error after the
                // response is already stored.
                runCatching {
                    val newlyUnlocked = previous?.key?.unlocked == false &&
                        loaded.key?.unlocked == true
                    sounds.play(newlyUnlocked)
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            loadError.value = true
            change.value = null
        } finally {
            saving.value = false
        }
    }
    val selectedDay = week?.firstOrNull { it.date == activeDate }
    val confirmedDay = selectedDay?.takeIf { it.done }
    // Only numbers 1 to 9 count as an assigned day.
    val assignedDay = selectedDay?.takeIf { it.number in 1..9 }
    val hasRemoteResponse = response.value != null
    val guide = response.value?.guidance
    // With guidance, only its personal number counts; local days (1..9) and a personal
    // notification are used only before any response.
    val personalNumber = if (guide != null) guide.number.takeIf { guide.source == "personal" } else selectedDay?.personalDay
        ?: response.value?.personalDay
        ?: assignedDay?.takeIf { it.source == "personal" }?.number
        ?: if (!hasRemoteResponse) days[activeDate]?.takeIf { it in 1..9 } ?: delivered?.takeIf { it.personal }?.number else null
    val personal = personalNumber != null
    val number = guide?.number
        ?: personalNumber
        ?: assignedDay?.number
        ?: delivered?.number
        ?: (today.value.clone() as Calendar).let { selected ->
            activeDate.split("-").let { parts ->
                selected.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
                universalDay(selected)
            }
        }
    val selectedSource = if (personal) "personal" else "universal"
    // Its reading is used only when both number and source match what is shown.
    val assigned = assignedDay?.takeIf { it.number == number && it.source == selectedSource }
    val reading = guide?.reading?.takeIf { it.isNotBlank() }
        ?: assigned?.reading?.takeIf { it.isNotBlank() }
        ?: dailyReading(number, language)

    // Action factors follow the confirmed day or the delivered notification before the shown number.
    val actionNumber = confirmedDay?.number ?: delivered?.number ?: number
    val actionSource = confirmedDay?.source ?: delivered?.let { if (it.personal) "personal" else "universal" } ?: selectedSource
    val action = assignedDay?.takeIf { it.number == actionNumber && it.source == actionSource }?.action?.takeIf { it.isNotBlank() }
        ?: dailyAdvice(actionNumber, language)
    // Saved across recreation, reset by a new date or by a notification appearing or going away.
    val prompt = rememberSaveable(activeDate, delivered != null) { initialActionState(delivered) }
    val selectedToday = activeDate == systemToday
    // Outside review, a personal number or a delivered notification is enough even before the day
    // loads.
    val actionAvailable = selectedDay != null || (reviewDate == null && (personal || delivered != null))

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            WelcomeBlock(language, displayName)
            Text(
                dateLabel(activeDate, locale),
                color = tealDeep,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Surface(
            shape = RoundedCornerShape(24.dp),
            color = if (reviewDate == null) tealDeep else ivory,
            contentColor = if (reviewDate == null) ivory else deepIndigo,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("daily-guidance-card")
        ) {
            GuidanceCardContent(
                language,
                selectedDay,
                actionAvailable,
                selectedToday,
                onToday,
                reviewDate,
                personal,
                number,
                themes,
                activeDate,
                reading,
                action,
                prompt,
                reviewDate == null,
                loadError,
                saveError,
                dayIndex,
                saving,
                response,
                locale
            )
        }

        if (actionAvailable) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = ivory,
                contentColor = deepIndigo,
                border = BorderStroke(1.dp, divineGold.copy(alpha = 0.6f)),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("daily-action-card")
            ) {
                ActionCardContent(
                    reviewDate == null,
                    language,
                    reviewDate,
                    confirmedDay,
                    personal,
                    number,
                    selectedDay,
                    themes,
                    activeDate,
                    reading,
                    action,
                    actionNumber,
                    selectedToday,
                    onToday,
                    pulse,
                    saving,
                    change,
                    actionSource,
                    response,
                    loadError,
                    refresh
                )
            }
        }

        // Week strip and key panel, shown once a response has arrived.
        response.value?.let { week ->
            ActionWeekStrip(language, week.days, systemToday, locale)
            WeeklyKeyPanel(
                language,
                week,
                pulse.value,
                { service ->
                    latestSync.value(
                        service,
                        tz,
                        null
                    )
                }
            )
        }
    }

}
