/*
 * Renders the member's daily home: a greeting and date, a guidance card, an action card with a
 * completion toggle, and, once loaded, a seven-day strip and a key panel. MemberDailyHome owns the
 * shared state: the loaded week, one pending change, and the saving and error flags. It passes
 * these states to the two card composables, which read and write them. A tap on the toggle stores
 * an ActionChange and bumps a counter. That restarts the sync effect, which sends the change with
 * the next load and then clears it. Lifecycle events and a midnight timer refresh "today". The
 * text helpers at the end split readings into sentences, drop repeats and limit questions.
 */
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
import life.mykey.divinepath.ui.theme.DeepIndigo
import life.mykey.divinepath.ui.theme.DivineGold
import life.mykey.divinepath.ui.theme.TealDeep
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MemberActionDay
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import life.mykey.divinepath.ui.theme.Ivory
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import life.mykey.divinepath.notifications.eveningQuestion
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.contentDescription
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * The number shown falls back to the universal day computed from activeDate. In that case
 * activeDate must look like "yyyy-MM-dd", because its three dash-separated parts go through toInt.
 * Any other shape throws during composition.
 */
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
    // The Calendar is replaced, never mutated, so each refresh is a new state value. Effects keyed
    // on its timezone id see a zone change after a resume or midnight tick.
    val today = remember { mutableStateOf(Calendar.getInstance()) }
    // Only changes to this counter matter. It is a key of the midnight loop and the sync effect,
    // and the Retry button bumps it too.
    val dayIndex = remember { mutableIntStateOf(0) }
    // Each increment restarts the pulse effect below. At its initial 0 the effect does nothing.
    val celebrations = remember { mutableIntStateOf(0) }
    // The lifecycle is null when the context is not a LifecycleOwner. Then no observer is added,
    // and the celebration check treats the screen as resumed.
    val lifecycle = LocalContext.current.let { it as? LifecycleOwner }?.lifecycle
    val app = LocalContext.current.applicationContext
    // A new ActionSounds is built only when the application context changes. It is released when
    // the composable leaves composition.
    val sounds = remember(app) { ActionSounds(app) }
    // The pulse runs from 0 to 1. The toggle reads it as a scale factor and the key panel receives
    // its current value.
    val pulse = remember { Animatable(0f) }

    // Pulse once per celebration, unless system animations are switched off.
    LaunchedEffect(celebrations.intValue) {
        // The animator scale defaults to 1 when the setting is absent. A value of 0 means
        // animations are switched off, so only the pulse is skipped; the counter still counts.
        if (celebrations.intValue > 0 &&
            Settings.Global.getFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        ) {
            // The pulse rises over 180 ms and falls over 450 ms, 630 ms in all. A new celebration
            // restarts the effect, which cancels a pulse still running.
            pulse.animateTo(1f, tween(180))
            pulse.animateTo(0f, tween(450))
        }
    }
    DisposableEffect(lifecycle) {
        // addObserver replays the events up to the current state. So the first attach to a resumed
        // owner also delivers ON_START and ON_RESUME.
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            when (lifecycleEvent) {
                // A return to the foreground fires both events, so the counter goes up by two.
                // Effects keyed on it restart at each bump.
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
                    today.value = Calendar.getInstance()
                    dayIndex.intValue += 1
                }

                // Release can run twice, here and again in onDispose.
                Lifecycle.Event.ON_DESTROY -> sounds.release()
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer); sounds.release() }
    }
    // Any bump of dayIndex, or a new timezone id, restarts the wait with a freshly computed
    // midnight.
    LaunchedEffect(today.value.timeZone.id, dayIndex.intValue) {
        while (true) {
            // This is the next local midnight. At 22:15:00.000 it is 1 h 45 min ahead, so the
            // delay is 6,300,000 ms.
            val midnight = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The floor of 1 ms keeps the wait positive if the clock has already reached midnight.
            delay((midnight.timeInMillis - System.currentTimeMillis()).coerceAtLeast(1))
            // After the wake-up the date key can change. When neither reviewDate nor a delivered
            // date is set, activeDate moves to the new day. That resets the keyed states below and
            // starts a new sync.
            today.value = Calendar.getInstance()
        }
    }
    val systemToday = DailyKeyNotificationScheduler.dateKey(today.value)
    // A review date wins over the notification's date, which wins over the device's current date.
    val activeDate = reviewDate ?: delivered?.date ?: systemToday
    val tz = today.value.timeZone.id
    // The lowercased enum name is used as a language tag, so FR becomes "fr".
    val locale = Locale.forLanguageTag(language.name.lowercase(Locale.ROOT))
    // These five states are rebuilt whenever the date, zone or language changes, so nothing from
    // another day leaks in.
    val response = remember(activeDate, tz, language) { mutableStateOf<ActionWeek?>(null) }
    val change = remember(activeDate, tz, language) { mutableStateOf<ActionChange?>(null) }
    val saveError = remember(activeDate, tz, language) { mutableStateOf(false) }
    val loadError = remember(activeDate, tz, language) { mutableStateOf(false) }
    // saving starts true, so the loading text appears before the first sync has finished.
    val saving = remember(activeDate, tz, language) { mutableStateOf(true) }
    // The effect always calls the newest sync lambda without restarting when the caller passes a
    // different one.
    val latestSync = rememberUpdatedState(sync)
    // The action toggle bumps this counter to send its queued change.
    val refresh = remember { mutableIntStateOf(0) }
    val week = response.value?.days
    // Every restart makes one sync call that loads the week and carries the pending change, if
    // any. A restart cancels the call still running.
    LaunchedEffect(activeDate, tz, language, dayIndex.intValue, refresh.intValue) {
        saving.value = true
        // saveError is true exactly when this run carries a change. The guidance card uses it to
        // word a failed load as an unconfirmed change.
        saveError.value = change.value != null
        loadError.value = false
        try {
            // Both values are read before suspending, so the comparison below uses what was shown
            // before this call.
            val previous = response.value
            val changing = change.value
            val loaded = latestSync.value(activeDate, tz, changing)
            response.value = loaded
            // Clearing the change re-enables the toggle, whose click guard needs no pending
            // change.
            change.value = null
            // A celebration needs a tap to done, the earlier week showing the day as not done, and
            // the loaded week showing it done. Example: false before, true after a done change,
            // celebrate. On a first load the earlier week is null and the middle test fails. A
            // null lifecycle counts as resumed.
            if (changing?.done == true &&
                previous?.days?.firstOrNull { it.date == activeDate }?.done == false &&
                loaded.days.firstOrNull { it.date == activeDate }?.done == true &&
                lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false
            ) {
                celebrations.intValue += 1
                // runCatching keeps a playback failure from reaching the catch below, where it
                // would be reported as a load error.
                runCatching {
                    // The flag is true only when the key goes from locked in the earlier week to
                    // unlocked in the loaded one.
                    val newlyUnlocked = previous?.key?.unlocked == false &&
                        loaded.key?.unlocked == true
                    sounds.play(newlyUnlocked)
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A failed call drops the change, so the member must tap again. saveError keeps the
            // value set at the start of this run.
            loadError.value = true
            change.value = null
        } finally {
            // saving is reset on every outcome, including cancellation. The next run sets it
            // again.
            saving.value = false
        }
    }
    // selectedDay is the loaded day for activeDate. confirmedDay is kept only when that day is
    // done, and assignedDay only when its number is in 1..9.
    val selectedDay = week?.firstOrNull { it.date == activeDate }
    val confirmedDay = selectedDay?.takeIf { it.done }
    val assignedDay = selectedDay?.takeIf { it.number in 1..9 }
    val hasRemoteResponse = response.value != null
    val guide = response.value?.guidance
    // When guidance exists, its number counts only if its source is "personal", else there is
    // none; the else branch takes the whole elvis chain. Without guidance the order is: the day's
    // personalDay, the week's personalDay, a personal assigned day. Only before any response does
    // it fall back to the local map for 1..9 values, then a personal notification.
    val personalNumber = if (guide != null) guide.number.takeIf { guide.source == "personal" } else selectedDay?.personalDay
        ?: response.value?.personalDay
        ?: assignedDay?.takeIf { it.source == "personal" }?.number
        ?: if (!hasRemoteResponse) days[activeDate]?.takeIf { it in 1..9 } ?: delivered?.takeIf { it.personal }?.number else null
    val personal = personalNumber != null
    // The shown number falls back to the universal day for activeDate. That last step always
    // yields a value, so number is never null.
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
    // The assigned day's texts are used only when it matches both the shown number and the source.
    val assigned = assignedDay?.takeIf { it.number == number && it.source == selectedSource }
    // Blank texts are skipped, and the built-in reading for the number is the last fallback.
    val reading = guide?.reading?.takeIf { it.isNotBlank() }
        ?: assigned?.reading?.takeIf { it.isNotBlank() }
        ?: dailyReading(number, language)

    // Action factors follow the confirmed day or the delivered notification before the shown number.
    val actionNumber = confirmedDay?.number ?: delivered?.number ?: number
    // With a confirmed day, that day's source wins. Otherwise the notification's personal flag
    // decides, and only then the shown source.
    val actionSource = confirmedDay?.source ?: delivered?.let { if (it.personal) "personal" else "universal" } ?: selectedSource
    // A non-blank assigned action is used only when its number and source match the action's.
    // Otherwise the built-in advice for actionNumber is used.
    val action = assignedDay?.takeIf { it.number == actionNumber && it.source == actionSource }?.action?.takeIf { it.isNotBlank() }
        ?: dailyAdvice(actionNumber, language)
    // This state drives the passages' expanded flag. It starts true when a notification was
    // delivered and is saved across recreation. It is rebuilt when the date or the presence of a
    // notification changes.
    val prompt = rememberSaveable(activeDate, delivered != null) { createDeliveredState(delivered) }
    val selectedToday = activeDate == systemToday
    // Without a loaded day, the action card still appears outside review when the number is
    // personal or a notification exists.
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
                color = TealDeep,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The card is drawn in inverted colours for a review.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = if (reviewDate == null) TealDeep else Ivory,
            contentColor = if (reviewDate == null) Ivory else DeepIndigo,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("daily-guidance-card")
        ) {
            // Argument mapping: isToday gets reviewDate == null, saveFailedState gets loadError,
            // and confirmPendingState gets saveError. Retry bumps dayIndex, which reruns the sync
            // effect.
            dailyHomeColumnContent(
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
                color = Ivory,
                contentColor = DeepIndigo,
                border = BorderStroke(1.dp, DivineGold.copy(alpha = 0.6f)),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("daily-action-card")
            ) {
                // isChangeLocked gets loadError, so the toggle is hidden after a failed load.
                // changeCount gets refresh, whose bump sends the pending change.
                MemberDailyHomeContent(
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
            // pulse.value is read here during composition, so the panel recomposes as the pulse
            // animates. Its callback passes its own string in sync's first slot, with the current
            // zone and no change.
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
    // Unlike the observer in MemberDailyHome, this one refreshes only on ON_RESUME. It stops
    // playback on ON_STOP rather than releasing it.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            resumedCalendar.value = Calendar.getInstance()
            // Incrementing, rather than setting a fixed value, makes each resume a new key for
            // effects that read the count.
            resumeCount.intValue = readResumeCount(resumeCount) + 1
        }
        if (event == Lifecycle.Event.ON_STOP) {
            sounds.stop()
        }
    }
    lifecycle?.addObserver(observer)
    // The disposal removes the observer before releasing the sounds.
    return onDispose { disposeLifecycleEvent(lifecycle, observer, sounds) }
}

private fun disposeLifecycleEvent(lifecycle: Lifecycle?, observer: LifecycleEventObserver, sounds: ActionSounds) {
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

/**
 * The state is true exactly when a notification was delivered.
 */
private fun createDeliveredState(delivered: DailyKeyNotificationScheduler.Delivered?): MutableState<Boolean> {
    return mutableStateOf(delivered != null)
}

private fun readNotificationDelivered(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeNotificationDelivered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Draws the guidance card body. The error text outranks the loading text. With details visible it
 * shows the day's headline, forecast notice, preview and expandable passages, then ends early.
 * Otherwise it may show a link back to today.
 */
@Composable
fun dailyHomeColumnContent(
  language: AppLanguage,
  day: MemberActionDay?,
  detailsVisible: Boolean,
  actionHidden: Boolean,
  onAction: () -> Unit,
  reviewDate: String?,
  hasPersonalDay: Boolean,
  dayNumber: Int,
  reportReadings: Map<String, String>,
  todayKey: String,
  reading: String,
  action: String,
  passagesExpandedState: MutableState<Boolean>,
  isToday: Boolean,
  saveFailedState: MutableState<Boolean>,
  confirmPendingState: MutableState<Boolean>,
  dayCounter: MutableIntState,
  loadingState: MutableState<Boolean>,
  weekState: MutableState<ActionWeek?>,
  locale: Locale,
) {
  Column(
    modifier = Modifier.padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      // clearAndSetSemantics keeps this decorative number badge out of accessibility services.
      if (isToday && hasPersonalDay) {
        Box(
          modifier = Modifier
            .size(46.dp)
            .border(1.dp, DivineGold, CircleShape)
            .clearAndSetSemantics {},
          contentAlignment = Alignment.Center,
        ) { Text(dayNumber.toString(), fontSize = 24.sp) }
      }
      Text(
        if (isToday) pick(
          language,
          fr = "Ta journée",
          en = "Your day",
          es = "Tu día",
        ) else pick(
          language,
          fr = "Mon bilan du soir",
          en = "My evening reflection",
          es = "Mi balance de la noche",
        ),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleLarge,
      )
    }
    // The error branch outranks the loading text, so both never show together.
    if (saveFailedState.value) {
      Text(
        when {
          // This wording applies when the failed run was carrying a change.
          confirmPendingState.value -> pick(
            language,
            fr = "La sauvegarde reste à confirmer. Recharge ta semaine.",
            en = "Your change could not be confirmed. Reload your week.",
            es = "No se pudo confirmar el cambio. Vuelve a cargar tu semana.",
          )
          else -> pick(
            language,
            fr = "Impossible de charger ta semaine.",
            en = "Your week could not be loaded.",
            es = "No se pudo cargar tu semana.",
          )
        },
      )
      // Bumping the shared counter restarts the parent's sync effect, which loads again.
      OutlinedButton(
        onClick = { dayCounter.intValue++ },
        colors = ButtonDefaults.outlinedButtonColors(contentColor = LocalContentColor.current),
      ) {
        Text(
          when (language) {
            AppLanguage.FR -> "Réessayer"
            AppLanguage.EN -> "Retry"
            else -> "Reintentar"
          },
        )
      }
    } else if (day == null && loadingState.value) {
      Text(
        pick(
          language,
          fr = "Chargement de ta semaine…",
          en = "Loading your week…",
          es = "Cargando tu semana…",
        ),
      )
    }
    if (detailsVisible) {
      if (reviewDate == null) {
        Text(
          if (hasPersonalDay) {
            pick(
              language,
              fr = "Ton jour personnel · $dayNumber",
              en = "Your personal day · $dayNumber",
              es = "Tu día personal · $dayNumber",
            )
          } else {
            pick(
              language,
              fr = "Conseil général du jour",
              en = "General guidance for today",
              es = "Consejo general del día",
            )
          },
          fontWeight = FontWeight.Bold,
        )
        // Only a forecast start later than today is announced.
        val forecastDate = weekState.value?.forecastStartDate
          ?.takeIf { date -> date > todayKey }
        if (forecastDate != null) {
          val label = dateLabel(forecastDate, locale)
          Text(
            pick(
              language,
              fr = "Ton calendrier de prévisions commence le $label.",
              en = "Your forecast calendar starts on $label.",
              es = "Tu calendario de previsiones empieza el $label.",
            ),
          )
        }
        val text = dailyHomePreview(dayNumber, language)
        Text(text, lineHeight = 24.sp)
        // The loaded day's report reading wins. Otherwise, for a personal number, the themes entry
        // for this date is used.
        val reportReading = day?.reportReading ?: if (hasPersonalDay) reportReadings[todayKey] else null
        // The sentence filtering runs again only when one of its four inputs changes.
        val passages = remember(reportReading, reading, action, text) {
          dailyGuidancePassages(reportReading, reading, action, text)
        }
        // When every sentence repeats the preview or action, the list is empty and neither the
        // text nor the toggle is drawn.
        if (passages.isNotEmpty()) {
          if (passagesExpandedState.value) {
            Text(passages.joinToString(" "), lineHeight = 24.sp)
          }
          TextButton(
            onClick = { passagesExpandedState.value = !passagesExpandedState.value },
            colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
          ) {
            Text(
              if (passagesExpandedState.value) {
                when (language) {
                  AppLanguage.FR -> "Masquer les lectures et sources"
                  AppLanguage.EN -> "Hide readings and sources"
                  else -> "Ocultar lecturas y fuentes"
                }
              } else {
                when (language) {
                  AppLanguage.FR -> "Lire les lectures et sources"
                  AppLanguage.EN -> "Show readings and sources"
                  else -> "Leer lecturas y fuentes"
                }
              },
            )
          }
        }
      }
      // While details are visible the column ends here, so the "Read more" action below never
      // appears alongside them. When reviewDate is non-null, this branch draws nothing at all.
      return@Column
    }
    // actionHidden receives selectedToday. So "Read more" shows only when details are hidden and
    // the shown date is not today, and it calls onToday.
    if (!actionHidden) {
      TextButton(
        onClick = onAction,
        colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
      ) {
        Text(
          when (language) {
            AppLanguage.FR -> "Lire la suite"
            AppLanguage.EN -> "Read more"
            else -> "Leer más"
          },
        )
      }
    }
  }
}

// Used with clearAndSetSemantics: drops the children's semantics and sets none.
private fun clearSemantics(semantics: SemanticsPropertyReceiver) = Unit

/**
 * Adds one to the counter through the getter and setter below.
 */
private fun incrementCounter(state: MutableIntState) = setCounter(state, counter(state) + 1)

private fun headingSemantics(semantics: SemanticsPropertyReceiver) { semantics.heading() }

@Composable
private fun RowScope.ReloadLabel(language: AppLanguage) =
    Text(pick(language, "Recharger ma semaine", "Reload my week", "Volver a cargar mi semana"))

@Composable
private fun RowScope.SeeGuidanceLabel(language: AppLanguage) =
    Text(pick(language, "Voir le conseil d\u2019aujourd\u2019hui", "See today\u2019s guidance", "Ver el consejo de hoy"))

@Composable
private fun RowScope.ExpandLabel(
    language: AppLanguage,
    expandedState: MutableState<Boolean>,
) = Text(
    if (isExpanded(expandedState)) pick(language, "Replier la lecture", "Show less", "Mostrar menos")
    else pick(language, "Lire la suite", "Read more", "Leer m\u00e1s"),
    color = Ivory,
)

/**
 * Flips the expanded flag by writing its negation.
 */
private fun toggleExpanded(state: MutableState<Boolean>) = setExpanded(state, !isExpanded(state))

private fun counter(state: MutableIntState): Int = state.intValue

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Draws the daily action card: the suggested or completed action, its report
 * text, and the toggle button that records completion.
 */
@Composable
internal fun MemberDailyHomeContent(
    showActionTitle: Boolean,
    language: AppLanguage,
    reviewDate: String?,
    completedDay: MemberActionDay?,
    isPersonalDay: Boolean,
    dayNumber: Int,
    reportDay: MemberActionDay?,
    readings: Map<String, String>,
    readingKey: String,
    fallbackReading: String,
    actionText: String,
    actionNumber: Int,
    selectedToday: Boolean,
    onShowGuidance: () -> Unit,
    pulse: Animatable<Float, AnimationVector1D>,
    isSubmitting: MutableState<Boolean>,
    pendingChange: MutableState<ActionChange?>,
    actionSource: String,
    weekState: MutableState<ActionWeek?>,
    isChangeLocked: MutableState<Boolean>,
    changeCount: MutableIntState,
) {
                    // In MemberDailyHome's call, completedDay is the confirmed day, reportDay the
                    // selected day, and readings the themes map keyed by the date in readingKey.
                    // isChangeLocked is the load-error flag, and changeCount is the refresh
                    // counter that triggers a sync.
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (showActionTitle) {
                            Text(
                                pick(language, "Le geste à essayer", "An action to try", "Una acción para hoy"),
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.semantics { heading() },
                            )
                        }
                        // The review header needs both a review date and a loaded week. If either
                        // is missing, the whole block is skipped.
                        if (reviewDate != null && weekState.value != null) {
                            Text(
                                if (completedDay != null) {
                                    pick(
                                        language,
                                        "Bravo pour le geste que tu as accompli.",
                                        "Well done on the step you took.",
                                        "Qué bien que diste este paso.",
                                    )
                                } else {
                                    pick(
                                        language,
                                        "Prends un moment pour reconnaître ce qui a compté pour toi.",
                                        "Take a moment to notice what mattered to you.",
                                        "Regálate un momento para reconocer lo que te importó.",
                                    )
                                },
                                color = TealDeep,
                            )
                            Text(
                                if (isPersonalDay) {
                                    pick(language, "Ton jour personnel $dayNumber", "Your personal day $dayNumber", "Tu día personal $dayNumber")
                                } else {
                                    pick(language, "Jour universel $dayNumber", "Universal day $dayNumber", "Día universal $dayNumber")
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                            // For a personal day, a non-null report reading wins even when blank,
                            // then a non-blank themes entry, then the fallback. A universal day
                            // always uses the fallback.
                            val reportReading = if (isPersonalDay) {
                                reportDay?.reportReading
                                    ?: readings[readingKey]?.takeIf { it.isNotBlank() }
                                    ?: fallbackReading
                            } else {
                                fallbackReading
                            }
                            Text(
                                reportReading,
                                lineHeight = 23.sp,
                            )
                            Text(
                                eveningQuestion(dayNumber, language),
                            )
                            Text(
                                if (completedDay != null) {
                                    pick(language, "Ton action accomplie", "The action you completed", "La acción que completaste")
                                } else {
                                    pick(language, "Le geste proposé", "Your suggested action", "La acción que se te propuso")
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // While a review date is set but its day has not loaded, the action text is
                        // hidden. Only a progress bar shows, and only while submitting. Otherwise
                        // this branch draws nothing.
                        if (reviewDate != null && reportDay == null) {
                            // With no day yet, a progress bar marks a sync in flight.
                            if (isSubmitting.value) {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                        } else {
                            Text(
                                if (reviewDate == null) {
                                    // Without a review date the action is wrapped with the advice
                                    // for actionNumber. With one, the stored action text is
                                    // shown as is.
                                    actionInstruction(actionText, dailyAdvice(actionNumber, language))
                                } else {
                                    actionText
                                },
                                lineHeight = 23.sp,
                            )
                        }
                        // The guidance button stands in for the toggle on any day but
                        // today. The toggle also needs an unlocked state and a loaded report
                        // day.
                        if (!selectedToday) {
                            OutlinedButton(onClick = onShowGuidance) {
                                Text(pick(language, "Voir le conseil d’aujourd’hui", "See today’s guidance", "Ver el consejo de hoy"))
                            }
                        } else if (!isChangeLocked.value && reportDay != null) {
                            // The toggle's label, colours and toggleable state follow the
                            // confirmed day. Until the sync returns, they keep showing the state
                            // before the tap.
                            val hasCompleted = completedDay != null
                            // The button is disabled while a sync is running.
                            val enabled = !isSubmitting.value
                            // A completed day uses fixed green tones. Otherwise the theme gold and
                            // indigo are used.
                            val colors = ButtonDefaults.buttonColors(
                                containerColor = if (hasCompleted) Color(0xFFDBEFDB) else DivineGold,
                                contentColor = if (hasCompleted) Color(0xFF20452C) else DeepIndigo,
                            )
                            Button(
                                onClick = {
                                    if (!isSubmitting.value && pendingChange.value == null) {
                                        isSubmitting.value = true
                                        // The first argument is the target done state, the
                                        // opposite of what is shown now, so one button both
                                        // completes and undoes.
                                        pendingChange.value =
                                            ActionChange(
                                                !hasCompleted,
                                                actionNumber,
                                                actionSource,
                                            )
                                        // Bumping the refresh counter restarts the parent's sync
                                        // effect, which sends this change and then clears it.
                                        changeCount.intValue = changeCount.intValue + 1
                                    }
                                },
                                modifier = Modifier
                                    .testTag("daily-action-toggle")
                                    .graphicsLayer {
                                        // At the pulse peak of 1 the scale is 1.045. At rest, with
                                        // 0, it is 1.
                                        val scale = 1f + pulse.value * 0.045f
                                        scaleX = scale
                                        scaleY = scale
                                    }
                                    .semantics {
                                        // Accessibility services read the button as on once the
                                        // day is confirmed done.
                                        toggleableState = if (hasCompleted) {
                                            ToggleableState.On
                                        } else {
                                            ToggleableState.Off
                                        }
                                    },
                                enabled = enabled,
                                colors = colors,
                            ) {
                                Text(
                                    if (hasCompleted) {
                                        pick(
                                            language,
                                            "✓  Geste accompli · Annuler",
                                            "✓  Action completed · Undo",
                                            "✓  Acción completada · Deshacer",
                                        )
                                    } else {
                                        pick(language, "J’ai fait ce geste", "I did this", "Ya lo hice")
                                    },
                                )
                            }
                        }
                    }
}

/**
 * Shows the loaded week as a horizontal row of day cards, scrolled to initialDate when it is in
 * the week. A tapped card's date becomes selectedDate, which opens a dialog with that day's action
 * until it is dismissed.
 */
@Composable
private fun ActionWeekStrip(
    language: AppLanguage,
    days: List<MemberActionDay>,
    initialDate: String?,
    locale: Locale,
) {
    val listState = rememberLazyListState()
    var selectedDate by remember { mutableStateOf<String?>(null) }
    // Each new week or date starts this effect. When initialDate is one of the days it also
    // becomes selectedDate, which opens the dialog below.
    LaunchedEffect(days, initialDate) {
        if (days.isNotEmpty()) {
            // target is null when initialDate is absent from the week.
            val target = initialDate?.takeIf { candidate -> days.any { it.date == candidate } }
            selectedDate = target
            // A missing date gives -1, which is raised to 0. Index 0 needs no scroll, since the
            // list starts there.
            days.indexOfFirst { it.date == target }.coerceAtLeast(0).let { index ->
                if (index > 0) listState.scrollToItem(index)
            }
        }
    }

    // This scrolls to the same index, but only if no date is selected when it runs.
    LaunchedEffect(days, initialDate) {
        val target = initialDate?.takeIf { date -> days.any { it.date == date } }
        if (target != null && selectedDate == null) {
            val index = days.indexOfFirst { it.date == target }.coerceAtLeast(0)
            if (index > 0) listState.scrollToItem(index)
        }
    }

    Surface(
        shape = HomeShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = pick(language, "7 jours d'Action", "7 days of Action", "7 días de Acción"),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // LazyRow keys must be unique, so each date may appear only once in days.
                items(days, key = { it.date }) { day ->
                    Column (
                        modifier = Modifier.width(180.dp)
                    ){
                        // The card is highlighted with a thicker, primary-coloured border while
                        // its date is selected.
                        val isSelected = selectedDate == day.date
                        val label = dateLabel(day.date, locale)
                        OutlinedCard(
                            onClick = { selectedDate = day.date },
                            modifier = Modifier.width(160.dp).semantics {
                                // The card's spoken text is its date label and its action.
                                contentDescription = "$label. ${day.action}"
                            },
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.outlinedCardColors(
                                containerColor = if (isSelected) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surface
                                }
                            ),
                            border = BorderStroke(
                                if (isSelected) 2.dp else 1.dp,
                                if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            ),
                        ) {
                            // The card itself carries the spoken description.
                            Column(
                                modifier = Modifier
                                    .clearAndSetSemantics { }
                                    .padding(12.dp)
                            ) {
                                    Text(label)
                                    Spacer(Modifier.height(6.dp))
                                    Text(day.action)
                            }

                        }
                    }

                }
            }
        }
    }

    // A tapped day opens its action in a dialog.
    val selectedDay = selectedDate?.let { date -> days.firstOrNull { it.date == date } }
    // Both the button and an outside dismissal reset selectedDate, which closes the dialog.
    if (selectedDay != null) {
        AlertDialog(
            onDismissRequest = { selectedDate = null },
            confirmButton = {
                TextButton(onClick = { selectedDate = null }) {
                    Text(pick(language, "Fermer", "Close", "Cerrar"))
                }
            },
            title = { Text(dateLabel(selectedDay.date, locale)) },
            text = { Text(selectedDay.action) },
        )
    }
}

/**
 * Shared corner shape of the week strip's surface.
 */
private val HomeShape = RoundedCornerShape(32.dp)

/**
 * The pattern splits after ".", "!", "?" or "…" plus whitespace, unless the next character is a
 * closing quote, and also at line breaks. "Rest. Smile!\nGo" gives "Rest.", "Smile!" and "Go".
 */
private val sentenceBoundary =
    Regex("(?<=[.!?…])\\s+(?![»”’])|[\\r\\n]+")

// Formats a "yyyy-MM-dd" key for display, using the full date style unless a pattern is given.
fun dateLabel(
    key: String,
    locale: Locale,
    pattern: String? = null,
): String {
    // Parsing uses Locale.US so the digits read the same under any display locale. Text whose
    // start is not a date throws ParseException rather than returning key.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key) ?: return key
    val format =
        if (pattern == null) {
            // With no pattern, the full date style of the locale is used, which spells out the
            // weekday and month.
            DateFormat.getDateInstance(DateFormat.FULL, locale)
        } else {
            SimpleDateFormat(pattern, locale)
        }
    return format.format(date)
}

/**
 * Pieces are trimmed and empty ones dropped. So blank text, or text made only of breaks, gives an
 * empty list.
 */
private fun String.sentences(): List<String> =
    trim()
        .split(sentenceBoundary)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/**
 * Spanish opening marks count as questions here too.
 */
private fun String.isQuestion(): Boolean =
    contains('?') || contains('¿')

/**
 * Keeps only the sentences without a question mark, joined by single spaces. "Call a friend. Who
 * helped you?" becomes "Call a friend.". An action that is empty or made only of questions gives
 * the fallback.
 */
fun actionInstruction(
    action: String,
    fallback: String,
): String =
    action.sentences()
        .filterNot { it.isQuestion() }
        .joinToString(" ")
        .ifBlank { fallback }

/**
 * Letters and digits are kept in lower case, and every other run becomes one space. "Be kind!" and
 * "be  kind" both give "be kind".
 */
private fun String.dailyGuidancePassagesKey(): String =
    lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

// Picks sentences from the report (or the reading, if the report gives none) that do not repeat
// the preview or the action; at most one question is allowed, and only if the preview has none.
/**
 * The day's standard reading for its number, shown above the expandable passages.
 */
fun dailyHomePreview(number: Int, language: AppLanguage): String = dailyReading(number, language)

/**
 * Example: preview "Rest today.", action "Walk outside.", report "Rest today. Who helped? What
 * changed? Smile." The first sentence repeats the preview and the third exceeds the one-question
 * allowance, giving "Who helped?" and "Smile.". When the reading repeats the preview sentence for
 * sentence, the fallback is empty too.
 */
fun dailyGuidancePassages(
    report: String?,
    reading: String,
    action: String,
    preview: String,
): List<String> {
    // Sentences of the preview and the action are compared only through their normalised keys.
    val actionKeys =
        (preview.sentences() + action.sentences())
            .map { it.dailyGuidancePassagesKey() }
            .toSet()
    // Only "?" is counted here, not the opening "¿".
    val questionAllowance = if (preview.contains('?')) 0 else 1

    fun dailyPassages(text: String): List<String> {
        // Each text starts from a fresh copy of the keys and allowance, so the report's choices do
        // not affect the reading's.
        val usedKeys = actionKeys.toMutableSet()
        var remainingQuestionAllowance = questionAllowance
        return text.sentences().filter { sentence ->
            val key = sentence.dailyGuidancePassagesKey()
            // A sentence with two question marks costs two, so it never fits an allowance of one.
            val questionCount = sentence.count { it == '?' }
            val keep =
                key.isNotBlank() &&
                    key !in usedKeys &&
                    questionCount <= remainingQuestionAllowance
            if (keep) {
                // Recording the key also drops later repeats within the same text.
                usedKeys += key
                remainingQuestionAllowance -= questionCount
            }
            keep
        }
    }

    // The reading is used only when the report is null or leaves no sentence after filtering.
    return dailyPassages(report ?: "").ifEmpty {
        dailyPassages(reading)
    }
}
