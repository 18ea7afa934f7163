package life.mykey.divinepath.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Locale
import kotlin.text.trimEnd

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MemberActionDay
import life.mykey.divinepath.ui.theme.deepIndigo
import life.mykey.divinepath.ui.theme.ivory
import life.mykey.divinepath.ui.theme.tealDeep
import life.mykey.divinepath.ui.theme.tealLight

@Composable
fun MemberDailyHome(
    language: AppLanguage,
    weekStartsMonday: Boolean,
    dailyAction: MemberDailyAction?,
    recentActions: List<MemberActionDay>,
    completionError: String?,
    onActionComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Dates are handled as ISO strings, so this fallback uses LocalDate's "yyyy-MM-dd" form to
    // match day dates. With no daily action loaded, the device's current date stands in as today.
    val today = dailyAction?.localDate ?: LocalDate.now().toString()
    val days = buildWeek(today, weekStartsMonday)
    // A completed daily action is appended after recentActions. associateBy keeps the last entry
    // for a key, so today's completion replaces an older entry for the same date. An action not
    // yet done adds nothing, and any existing entry for that date stays.
    val doneByDate = (recentActions + listOfNotNull(dailyAction?.takeIf { it.completion.done }
        ?.let { MemberActionDay(it.localDate, true, it.completion.completedAt) }))
        .associateBy { it.date }
    // The locale is built from the app language's code, not the device setting, so day names
    // follow the chosen language.
    val locale = Locale.forLanguageTag(language.code)
    // Only dates inside the displayed week count toward the headline, even if recentActions holds
    // older days.
    val count = days.count { doneByDate[it.date]?.done == true }

    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(homeHuman(language), color = tealLight, fontWeight = FontWeight.Bold)
        Text(focusSpaceTitle(language), color = ivory, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(focusSpaceText(language), color = ivory.copy(alpha = .82f))

        CreamCard(Modifier.fillMaxWidth().testTag("daily-action-card"), contentPadding = PaddingValues(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(8.dp).background(verseGold, CircleShape))
                    Text(dailyActionTitle(language), color = textMuted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                }
                Text(dailyActionHeadline(language, count), color = textDark, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                dailyAction?.let {
                    Text(it.guidance.entry, color = textBody, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    Column(Modifier.border(1.dp, deepBlueBorder, RoundedCornerShape(22.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(separatedAccompanimentTitle(language), color = deepBlue, fontWeight = FontWeight.Bold)
                        // Long guidance is capped at eight lines so the card keeps a bounded
                        // height.
                        Text(it.guidance.content, color = textBody, style = MaterialTheme.typography.bodyLarge, maxLines = 8, overflow = TextOverflow.Ellipsis)
                        Text(it.guidance.reference, color = textMuted, fontWeight = FontWeight.SemiBold)
                        SmallSecondaryButton(separatedAccompanimentAction(language), onClick = {}, modifier = Modifier.testTag("semantic-search-placeholder"))
                    }
                }
                completionError?.let {
                    Text(
                        it,
                        color = validationRed,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("daily-action-error"),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The button stays disabled until an action is loaded and again once it is done,
                // so completion cannot be sent twice from here.
                Button(
                    onClick = onActionComplete,
                    enabled = dailyAction != null && !dailyAction.completion.done,
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("daily-action-complete"),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = tealDeep, contentColor = ivory)
                ) { Text(if (dailyAction?.completion?.done == true) dailyActionDone(language) else separatedActionCta(language)) }
                // This note appears only after completion, under the button that now reads as
                // done.
                if (dailyAction?.completion?.done == true) {
                    Text(
                        separatedCompletionNoMoneyNote(language),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("daily-action-no-money-note")
                    )
                }
            }
        }

        NavyCard(Modifier.fillMaxWidth().testTag("action-week-card")) {
            ActionWeekStrip(language, days, today, locale)
        }
        Text(pick(language, "GIRO constate la vie. GIBA seme pour l'éternel.", "GIRO observes life. GIBA sows for eternity.", "GIRO observa la vida. GIBA siembra para la eternidad."), color = ivory.copy(alpha = .78f), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ActionWeekStrip(language: AppLanguage, days: List<MemberActionDay>, today: String, locale: Locale) {
    // Keying on the week's first date clears an open details dialog when the displayed week
    // changes. Within one week, the choice survives configuration changes.
    var details by rememberSaveable(days.first().date) { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("action-week")
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                pick(language, "Ta semaine", "Your week", "Tu semana"),
                Modifier
                    .weight(1f)
                    .semantics { heading() },
                color = deepIndigo,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            days.forEach { day ->
                val selected = day.date == today
                val label = dateLabel(day.date, locale)
                val status = if (day.done) {
                    pick(language, "Action accomplie", "Action completed", "Acción completada")
                } else {
                    pick(language, "Aucune action cochée", "No action marked", "Sin acción marcada")
                }
                // Only completed days react to taps, so details is only set to a date that has an
                // action to show.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            enabled = day.done,
                            role = Role.Button,
                            onClick = { details = day.date }
                        )
                        .semantics(mergeDescendants = true) {
                            // The whole cell is read as one element, with the date label and the
                            // done status. This matters because the visible glyphs alone, a check
                            // mark or a bare day number, carry no date.
                            contentDescription = "$label. $status."
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Clearing the inner semantics stops the short weekday and the number or check
                    // mark from being announced again after the merged description.
                    Column(
                        Modifier.clearAndSetSemantics {},
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Some locales put a trailing period on abbreviated weekday names. It is
                        // dropped here to keep the narrow column tidy.
                        Text(dateLabel(day.date, locale, "EEE").trimEnd('.'), color = tealDeep, fontSize = 12.sp)
                        // A filled circle marks a completed day, and the darker border marks
                        // today.
                        Box(
                            Modifier
                                .size(26.dp)
                                .background(if (day.done) tealDeep else Color.Transparent, CircleShape)
                                .border(1.dp, if (selected) tealDeep else tealLight, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                if (day.done) "✓" else dateLabel(day.date, locale, "d"),
                                color = if (day.done) ivory else tealDeep,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
    // Details dialog, only for a tapped day that has a completed action
    val selected = days.firstOrNull { it.date == details && it.done }
    // The dialog needs the stored date to still be a completed day of the current week. A stale or
    // undone date shows nothing.
    if (selected != null) {
        // completedAt is cut to its first 16 characters, which keeps the date, hours and minutes
        // of an ISO timestamp, and the "T" becomes a space. Without a timestamp, only the label is
        // shown.
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = {
                TextButton(
                    onClick = { details = null },
                    modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = pick(language, "Fermer", "Close", "Cerrar") }
                ) { Text("OK") }
            },
            title = { Text(dateLabel(selected.date, locale)) },
            text = {
                Text(selected.completedAt?.take(16)?.replace("T", " ")?.let { "$ACTION_COMPLETED · UTC $it" } ?: ACTION_COMPLETED)
            }
        )
    }
}
