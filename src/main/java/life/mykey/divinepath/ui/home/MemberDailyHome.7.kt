package life.mykey.divinepath.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MemberActionDay

@Composable
private fun ActionWeekStrip(
    language: AppLanguage,
    days: List<MemberActionDay>,
    initialDate: String?,
    locale: Locale,
) {
    val listState = rememberLazyListState()
    var selectedDate by remember { mutableStateOf<String?>(null) }
    // Reruns when days or initialDate change, replacing any day the user tapped. An empty list
    // leaves the current selection as it is.
    LaunchedEffect(days, initialDate) {
        if (days.isNotEmpty()) {
            // An initial date missing from days yields null, so no day is selected and the strip
            // stays at the start.
            val target = initialDate?.takeIf { candidate -> days.any { it.date == candidate } }
            // Selecting the initial day also opens its dialog below, because the dialog shows
            // whenever selectedDate matches a day.
            selectedDate = target
            // indexOfFirst gives -1 for a null target; coercing to 0 leaves the row unscrolled, as
            // it does for the first day.
            days.indexOfFirst { it.date == target }.coerceAtLeast(0).let { index ->
                if (index > 0) listState.scrollToItem(index)
            }
        }
    }

    // Scrolls only while no day is selected, so it does not move the row away from a day the user
    // has chosen.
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
                // Dates must be unique within days, because LazyRow rejects duplicate keys.
                items(days, key = { it.date }) { day ->
                    Column (
                        modifier = Modifier.width(180.dp)
                    ){
                        val isSelected = selectedDate == day.date
                        val label = dateLabel(day.date, locale)
                        OutlinedCard(
                            onClick = { selectedDate = day.date },
                            modifier = Modifier.width(160.dp).semantics {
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
    // Closing the dialog clears selectedDate, which also removes the card highlight. If days no
    // longer holds the selected date, no dialog is shown.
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
 * Shape of the outer surface only; the day cards use 18dp corners.
 */
private val HomeShape = RoundedCornerShape(32.dp)
