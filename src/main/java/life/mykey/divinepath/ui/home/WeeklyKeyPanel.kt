/*
 * Draws a card for one week of actions. When the key is unlocked it shows the key's dated actions,
 * connection and question; otherwise it shows a progress bar and a count toward three done days.
 * The card can switch to an archived week loaded through loadWeek. That week is held in local
 * state keyed on the current week and replaces it on screen until the member goes back. The pulse
 * value drives both the border's gold alpha and a slight scale of the whole card.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.ui.theme.DeepIndigo
import life.mykey.divinepath.ui.theme.DivineGold
import life.mykey.divinepath.ui.theme.Ivory
import life.mykey.divinepath.ui.theme.TealDeep

/**
 * The week's key: progress toward three done days, then the unlocked key's actions, connection
 * and question. A past week from the archive is loaded through loadWeek with its start date.
 */
@Composable
fun WeeklyKeyPanel(language: AppLanguage, week: ActionWeek, pulse: Float, loadWeek: suspend (String) -> ActionWeek) {
    // The scope is tied to this composable, so a pending archive load is cancelled if the panel
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on week: when a new current week arrives, the remembered past week is dropped and the
    // panel shows the current one again.
    val past = remember(week) { mutableStateOf<ActionWeek?>(null) }
    val shown = past.value ?: week
    val key = shown.key
    // The key's own week count wins when present. Otherwise the done days are counted, so days
    // marked done, not done, done give 2.
    val done = key?.week?.count ?: shown.days.count { it.done }
    // With pulse 0 the border alpha is 0.6 and the scale is 1; with pulse 1 the alpha is 1.0 and
    // the scale is 1.02.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Ivory,
        contentColor = DeepIndigo,
        border = BorderStroke(1.dp, DivineGold.copy(alpha = 0.6f + 0.4f * pulse)),
        modifier = Modifier.fillMaxWidth().graphicsLayer { scaleX = 1f + 0.02f * pulse; scaleY = scaleX }.testTag("weekly-key-panel")
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(pick(language, "Ta clé de la semaine", "Your key of the week", "Tu clave de la semana"), fontWeight = FontWeight.Bold)
            // Comparing with true also covers a null key, which falls through to the progress
            // branch.
            if (key?.unlocked == true) {
                Text(pick(language, "Clé débloquée", "Key unlocked", "Clave desbloqueada"), color = TealDeep)
                key.actions.forEach { (date, action) -> Text("$date · $action", style = MaterialTheme.typography.bodySmall) }
                Text(key.connection)
                Text(key.question, fontWeight = FontWeight.SemiBold)
            } else {
                // The count is capped at 3 for the bar only, so 5 done days fill the bar while the
                // text below still reads 5.
                LinearProgressIndicator(progress = { done.coerceAtMost(3) / 3f }, modifier = Modifier.fillMaxWidth(), color = DivineGold)
                Text(
                    pick(
                        language,
                        "$done jour(s) sur 3 pour débloquer ta clé",
                        "$done of 3 days to unlock your key",
                        "$done de 3 días para desbloquear tu clave"
                    )
                )
            }
            // While a past week is shown, the archive list gives way to a single button back to
            // the current week.
            if (past.value != null) {
                TextButton(onClick = { past.value = null }) {
                    Text(pick(language, "Revenir à cette semaine", "Back to this week", "Volver a esta semana"))
                }
            } else {
                // Each archived week loads on click. A failing loadWeek is caught by runCatching
                // and yields null, so the panel stays on the current week with no error shown.
                week.archive.forEach { archived ->
                    TextButton(onClick = { scope.launch { past.value = runCatching { loadWeek(archived.start) }.getOrNull() } }) {
                        // The stored count is shown as it is over 3, without the cap the bar uses.
                        Text(pick(language, "Semaine du ${archived.start} · ${archived.count}/3", "Week of ${archived.start} · ${archived.count}/3", "Semana del ${archived.start} · ${archived.count}/3"))
                    }
                }
            }
        }
    }
}
