/*
 * Shows saved assistant chat messages in a dialog, fetching them page by page through the supplied
 * load function. Each time the page counter rises, the effect re-runs, asks for messages before
 * the current cursor and puts them in front of those already shown. The messages are grouped by
 * local calendar day, with the newest day first, and each day lists its messages oldest first with
 * a localized time. The loading, failure and cursor states decide which of a spinner, an error
 * text, a retry or earlier-messages button, or an empty notice appears at the end of the list.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileAssistantHistory
import life.mykey.divinepath.network.MobileChatMessage

/**
 * The first call to load gets null; later calls get the cursor returned by the previous page. Both
 * a tap outside the dialog and the close button call dismiss.
 */
@Composable
fun AssistantHistoryDialog(
    language: AppLanguage,
    dismiss: () -> Unit,
    load: suspend (beforeId: String?) -> MobileAssistantHistory,
) {
    val messages = remember { mutableStateOf<List<MobileChatMessage>>(emptyList()) }
    // Null has two meanings: before the first page, or once no older page remains.
    val cursor = remember { mutableStateOf<String?>(null) }
    // Its value is only the effect key, so raising it re-runs the load. The initial 0 loads the
    // first page.
    val pageCount = remember { mutableIntStateOf(0) }
    // Starts true so the empty notice cannot show before the first load ends.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(pageCount.intValue) {
        loading.value = true
        failed.value = false
        try {
            val before = cursor.value
            val page = load(before)
            // Older pages go in front. distinctBy keeps the first copy of each id, so on overlap
            // the newly loaded copy wins.
            messages.value = (page.messages + messages.value).distinctBy { it.id }
            // A repeated cursor means there are no older pages.
            cursor.value = page.nextBeforeId.takeUnless { it == null || it == before }
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation, when the dialog leaves composition, stops the load
            // instead of being shown as a failure.
            throw cause
        } catch (_: Exception) {
            failed.value = true
        } finally {
            loading.value = false
        }
    }
    // The enum constant's name, lowercased, is used as the language tag for date and time
    // formatting.
    val locale = Locale.forLanguageTag(language.name.lowercase())
    val timeZone = ZoneId.systemDefault()
    val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
    val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
    // A createdAt value that fails to parse maps to null and lands in a null-date group. With
    // sortedByDescending, the null key sorts as lowest, so that group comes last.
    val groups = remember(messages.value, timeZone) {
        messages.value
            .map { message -> message to runCatching { Instant.parse(message.createdAt).atZone(timeZone) }.getOrNull() }
            .groupBy { it.second?.toLocalDate() }
            .entries
            .sortedByDescending { it.key }
    }
    Dialog(onDismissRequest = dismiss) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.85f)
                    .padding(20.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(pick(language, "Historique", "History", "Historial"), style = MaterialTheme.typography.titleLarge)
                    TextButton(dismiss) { Text(pick(language, "Fermer", "Close", "Cerrar")) }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    groups.forEach { (date, timedMessages) ->
                        item {
                            Text(
                                date?.format(dateFormatter) ?: pick(language, "Date inconnue", "Unknown date", "Fecha desconocida"),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // The keys are unique because messages were already deduplicated by id.
                        items(timedMessages.sortedBy { it.second }, key = { it.first.id }) { (message, time) ->
                            HistoryMessageItem(message, language, time?.format(timeFormatter))
                        }
                    }
                    if (loading.value) item { LoadingIndicatorItem() }
                    if (failed.value) item { Text(pick(language, "L’historique est temporairement indisponible.", "History is temporarily unavailable.", "El historial no está disponible en este momento.")) }
                    // After a failure the cursor is unchanged, so a retry repeats the same
                    // request. If the first page failed, the cursor is still null and the retry
                    // fetches the first page again.
                    if (!loading.value && (failed.value || cursor.value != null)) {
                        item {
                            OutlinedButton(onClick = {
                                loading.value = true
                                pageCount.intValue += 1
                            }) {
                                Text(
                                    if (failed.value) {
                                        pick(language, "Réessayer", "Retry", "Reintentar")
                                    } else {
                                        pick(language, "Voir les messages précédents", "Show earlier messages", "Ver mensajes anteriores")
                                    },
                                )
                            }
                        }
                    }
                    // Shown only after a load succeeded and returned no messages.
                    if (!loading.value && !failed.value && messages.value.isEmpty()) item { Text(pick(language, "Aucun échange enregistré.", "No saved messages.", "Todavía no hay mensajes guardados.")) }
                }
            }
        }
    }
}

/**
 * One saved message: who wrote it, its time when known, and its text.
 */
@Composable
fun HistoryMessageItem(message: MobileChatMessage, language: AppLanguage, time: String?) {
    // Any role other than "user" is labelled as the assistant.
    val author = if (message.role == "user") pick(language, "Toi", "You", "Tú") else pick(language, "Assistant", "Assistant", "Asistente")
    Column(Modifier.fillMaxWidth()) {
        // A null time is dropped, leaving just the author with no separator.
        Text(listOfNotNull(author, time).joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        Text(message.content, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun LoadingIndicatorItem() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
}
