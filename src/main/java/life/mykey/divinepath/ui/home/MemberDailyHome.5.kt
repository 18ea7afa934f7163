package life.mykey.divinepath.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.dailyAdvice
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MemberActionDay
import life.mykey.divinepath.notifications.eveningQuestion
import life.mykey.divinepath.ui.theme.deepIndigo
import life.mykey.divinepath.ui.theme.divineGold
import life.mykey.divinepath.ui.theme.tealDeep

/*
 * Draws the daily action card: the suggested or completed action, its report
 * text, and the toggle button that records completion.
 */
@Composable
internal fun MemberDailyHomeContent(
    showActionTitle: Boolean,
    language: AppLanguage,
    reportKey: String?,
    completedDay: MemberActionDay?,
    isPersonalDay: Boolean,
    dayNumber: Int,
    reportDay: MemberActionDay?,
    readings: Map<String, String>,
    readingKey: String,
    fallbackReading: String,
    actionText: String,
    adviceIndex: Int,
    isActionHidden: Boolean,
    onShowGuidance: () -> Unit,
    pulse: Animatable<Float, AnimationVector1D>,
    isSubmitting: MutableState<Boolean>,
    pendingChange: MutableState<ActionChange?>,
    actionKey: String,
    weekState: MutableState<ActionWeek?>,
    isChangeLocked: MutableState<Boolean>,
    changeCount: MutableIntState,
) {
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
                        // The report header needs both a report key and a loaded week. If either
                        // is missing, the whole block is skipped.
                        if (reportKey != null && weekState.value != null) {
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
                                color = tealDeep,
                            )
                            Text(
                                if (isPersonalDay) {
                                    pick(language, "Ton jour personnel $dayNumber", "Your personal day $dayNumber", "Tu día personal $dayNumber")
                                } else {
                                    pick(language, "Jour universel $dayNumber", "Universal day $dayNumber", "Día universal $dayNumber")
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                            val reportReading = if (isPersonalDay) {
                                // For a personal day the reading is taken from the loaded report
                                // day first, then from a non-blank entry under readingKey, then
                                // from fallbackReading. A blank map entry falls through to the
                                // fallback.
                                reportDay?.reportReading
                                    ?: readings[readingKey]?.takeIf { it.isNotBlank() }
                                    ?: fallbackReading
                            } else {
                                // A universal day always shows fallbackReading, whatever the
                                // report day or the readings map hold.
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
                        // While a report key exists but its day has not loaded, the action text is
                        // hidden. Only a progress bar shows, and only while submitting. Otherwise
                        // this branch draws nothing.
                        if (reportKey != null && reportDay == null) {
                            if (isSubmitting.value) {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                        } else {
                            Text(
                                if (reportKey == null) {
                                    // Without a report key the action is wrapped with the advice
                                    // chosen by adviceIndex. With one, the stored action text is
                                    // shown as is.
                                    actionInstruction(actionText, dailyAdvice(adviceIndex, language))
                                } else {
                                    actionText
                                },
                                lineHeight = 23.sp,
                            )
                        }
                        // The guidance button stands in for the toggle until the action is
                        // revealed. The toggle also needs an unlocked state and a loaded report
                        // day.
                        if (!isActionHidden) {
                            OutlinedButton(onClick = onShowGuidance) {
                                Text(pick(language, "Voir le conseil d’aujourd’hui", "See today’s guidance", "Ver el consejo de hoy"))
                            }
                        } else if (!isChangeLocked.value && reportDay != null) {
                            val hasCompleted = completedDay != null
                            val enabled = !isSubmitting.value
                            val colors = ButtonDefaults.buttonColors(
                                containerColor = if (hasCompleted) Color(0xFFDBEFDB) else divineGold,
                                contentColor = if (hasCompleted) Color(0xFF20452C) else deepIndigo,
                            )
                            Button(
                                onClick = {
                                    if (!isSubmitting.value && pendingChange.value == null) {
                                        isSubmitting.value = true
                                        // The queued change asks for the opposite of the current
                                        // state, so the same button both records and undoes
                                        // completion.
                                        pendingChange.value =
                                            ActionChange(
                                                !hasCompleted,
                                                adviceIndex,
                                                actionKey,
                                            )
                                        // The counter goes up once per accepted tap. Taps rejected
                                        // by the guard above leave it unchanged.
                                        changeCount.intValue = changeCount.intValue + 1
                                    }
                                },
                                modifier = Modifier
                                    .testTag("daily-action-toggle")
                                    .graphicsLayer {
                                        // The scale grows linearly with the pulse. A pulse of 0
                                        // gives 1.0 and a pulse of 1 gives 1.045, so the button
                                        // swells by 4.5 percent at most.
                                        val scale = 1f + pulse.value * 0.045f
                                        scaleX = scale
                                        scaleY = scale
                                    }
                                    .semantics {
                                        // Accessibility services read the toggle's on/off state
                                        // from here, so it must follow the same completion flag
                                        // that picks the colors and label.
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
