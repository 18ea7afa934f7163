package life.mykey.divinepath.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.network.MemberActionDay
import life.mykey.divinepath.ui.theme.divineGold

@Composable
fun dailyHomeColumnContent(
  language: AppLanguage,
  day: MemberActionDay?,
  detailsVisible: Boolean,
  actionHidden: Boolean,
  onAction: () -> Unit,
  guidance: String?,
  hasPersonalDay: Boolean,
  dayNumber: Int,
  reportReadings: Map<String, String>,
  todayKey: String,
  sourceLabel: String,
  sourceNote: String,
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
      if (isToday && hasPersonalDay) {
        // The badge is cleared from accessibility, so screen readers skip its number.
        Box(
          modifier = Modifier
            .size(46.dp)
            .border(1.dp, divineGold, CircleShape)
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
    // A failure message takes precedence over the loading text. The loading text shows only while
    // no day is present and nothing has failed.
    if (saveFailedState.value) {
      Text(
        when {
          // A pending confirmation means the failure was in confirming a saved change. Otherwise
          // the week itself failed to load.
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
      // Bumping dayCounter is the only retry signal this button sends. Whatever observes the
      // counter must do the reload.
      OutlinedButton(
        onClick = { dayCounter.intValue++ },
        colors = ButtonDefaults.outlinedButtonColors(contentColor = LocalContentColor.current),
      ) {
        Text(
          when (language) {
            // Any language other than Fr or En falls through to Spanish, here and in the other
            // when blocks.
            AppLanguage.Fr -> "Réessayer"
            AppLanguage.En -> "Retry"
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
      if (guidance == null) {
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
        // The check above compares strings, so forecastStartDate and todayKey must share one
        // fixed-width, ordered date format for "later" to hold.
        if (forecastDate != null) {
          val label = forecastDate.dateLabel(locale)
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
        // The day's own reading takes precedence. The cached reading for todayKey is used only for
        // a personal day, and neither source leaves it null.
        val reportReading = day?.reportReading ?: if (hasPersonalDay) reportReadings[todayKey] else null
        // Keyed on every input of dailyGuidancePassages, so the passages are rebuilt only when one
        // of them changes, not on each recomposition.
        val passages = remember(reportReading, sourceLabel, sourceNote, text) {
          dailyGuidancePassages(reportReading, sourceLabel, sourceNote, text)
        }
        if (passages.isNotEmpty()) {
          // The toggle is always shown once passages exist. The joined text appears only while
          // expanded.
          if (passagesExpandedState.value) {
            Text(passages.joinToString(" "), lineHeight = 24.sp)
          }
          TextButton(
            onClick = { passagesExpandedState.value = !passagesExpandedState.value },
          ) {
            Text(
              if (passagesExpandedState.value) {
                when (language) {
                  AppLanguage.Fr -> "Masquer les lectures et sources"
                  AppLanguage.En -> "Hide readings and sources"
                  else -> "Ocultar lecturas y fuentes"
                }
              } else {
                when (language) {
                  AppLanguage.Fr -> "Lire les lectures et sources"
                  AppLanguage.En -> "Show readings and sources"
                  else -> "Leer lecturas y fuentes"
                }
              },
            )
          }
        }
      }
      // While details are visible the column ends here, so the "Read more" action below never
      // appears alongside them. When guidance is non-null, this branch draws nothing at all.
      return@Column
    }
    if (!actionHidden) {
      TextButton(
        onClick = onAction,
        colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
      ) {
        Text(
          when (language) {
            AppLanguage.Fr -> "Lire la suite"
            AppLanguage.En -> "Read more"
            else -> "Leer más"
          },
        )
      }
    }
  }
}
