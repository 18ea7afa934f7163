/*
 * Shows the member's library and, whenever openedDocument holds a document, replaces the whole tab
 * with a reader for it. A tapped card launches openDocument in this composable's coroutine scope
 * and passes it the busy, error, type and opened-document states that the tab reads back. The
 * reader's close lambda sets openedDocument back to null, and the list returns on the next
 * recomposition. Inside the reader, every section title and body is translated one at a time into
 * a map keyed by the original text, so each text shows in the document's language until its
 * translation arrives.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileDocument
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.network.chronologicalForecastSections
import life.mykey.divinepath.reports.reportLanguage
import life.mykey.divinepath.reports.translateReadingText
import life.mykey.divinepath.ui.theme.TealDeep

/**
 * Tab 1: the member's documents; tapping one opens it in the reader.
 */
@Composable
internal fun LibraryTab(
    language: MutableState<AppLanguage>,
    member: MobileMember,
    tokens: MobileTokens,
    mobileApi: SecureMobileApiClient,
    library: List<MobileLibraryItem>,
    documentBusy: MutableState<Boolean>,
    documentError: MutableState<String>,
    documentType: MutableState<String>,
    openedDocument: MutableState<MobileDocument?>,
    onCredit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val feedbackView = LocalView.current
    // Reading openedDocument here subscribes the tab to it, so setting it to a document from
    // anywhere swaps the list for the reader.
    val document = openedDocument.value
    if (document != null) {
        // The early return means no list, progress bar or error is composed while a document is
        // open.
        DocumentReader(language.value, document, documentType.value, member, tokens, mobileApi, onCredit) { openedDocument.value = null }
        return
    }
    val lang = language.value
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(pick(lang, "Ma bibliothèque", "My library", "Mi biblioteca"), style = MaterialTheme.typography.titleLarge)
        if (documentBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (documentError.value.isNotBlank()) Text(documentError.value, color = MaterialTheme.colorScheme.error)
        // The empty-library message is added above the list, and the LazyColumn below is still
        // composed with no items.
        if (library.isEmpty()) Text(pick(lang, "Aucun document pour l’instant.", "No documents yet.", "Aún no hay documentos."))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are the id and the type joined without a separator, so id "7" with type
            // "report" gives "7report". A LazyColumn needs each key to be unique, and this lets
            // one id appear under different types.
            itemsIndexed(library, key = { _, item -> item.id + item.type }) { _, item ->
                Card(
                    onClick = {
                        scope.launch {
                            // Each tap starts its own coroutine. The card is disabled while
                            // documentBusy is true, so taps made during that time do nothing.
                            openDocument(documentBusy, documentError, item, mobileApi, tokens, feedbackView, documentType, openedDocument, language)
                        }
                    },
                    enabled = !documentBusy.value,
                    modifier = Modifier.fillMaxWidth().testTag("library-${item.type}")
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(item.title, fontWeight = FontWeight.Bold)
                        if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodyMedium)
                        // The status text is shown as given and is not passed through pick.
                        Text(item.status, style = MaterialTheme.typography.labelMedium, color = TealDeep)
                    }
                }
            }
        }
    }
}

/**
 * The reader: the document's sections in the app's language where they can be translated, in the
 * document's own language otherwise, with the feedback card for a report or the forecasts.
 */
@Composable
private fun DocumentReader(
    language: AppLanguage,
    document: MobileDocument,
    type: String,
    member: MobileMember,
    tokens: MobileTokens,
    mobileApi: SecureMobileApiClient,
    onCredit: () -> Unit,
    close: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val listState = rememberLazyListState()
    // Annual forecasts are reordered by chronologicalForecastSections, and every other type keeps
    // document.sections as it is. The result is kept until the document or the type changes.
    val sections = remember(document, type) {
        if (type == "annual_forecasts") document.chronologicalForecastSections() else document.sections
    }
    // The source language comes from the title and the app language. It is not remembered, so it
    // is worked out again on each recomposition.
    val from = reportLanguage(document.title, language)
    // Keying remember on document and language starts an empty map whenever either changes, so
    // translations from the previous language never show.
    val translated = remember(document, language) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The effect restarts on the same keys, which cancels any loop still running. Each section
    // makes two sequential calls, one for the title and one for the body, so three sections make
    // six calls. Every success assigns a new map, which is what makes the state change and
    // recompose the list.
    LaunchedEffect(document, language) {
        for (section in sections) for (text in listOf(section.title, section.body)) {
            try {
                translated.value = translated.value + (text to translateReadingText(text, from, language))
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so a restart or leaving the reader actually stops the
                // loop. Without it, the catch below would swallow it and the loop would go on
                // translating.
                throw cancellation
            } catch (_: Exception) {
                // No translation model: the text stays in the document's language.
            }
        }
    }
    // A text with no entry, whether pending or failed, falls back to the original. Identical texts
    // share one entry.
    fun shown(text: String) = translated.value[text] ?: text
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp).testTag("document-reader"),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The first list item holds the back button, the title, a contents button per section and
        // the optional download link. The sections come after it in the list.
        item {
            Column {
                TextButton(onClick = close) { Text(pick(language, "← Bibliothèque", "← Library", "← Biblioteca")) }
                Text(document.title, style = MaterialTheme.typography.titleLarge)
                // Each contents button passes the section's position in sections to
                // scrollEntryIntoView, launched in the reader's scope.
                sections.forEachIndexed { index, section ->
                    TextButton(onClick = { scope.launch { scrollEntryIntoView(listState, index) } }) { Text(shown(section.title)) }
                }
                // The download button exists only when the document has a URL.
                document.downloadUrl?.let { url ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) {
                        Text(pick(language, "Télécharger le PDF", "Download the PDF", "Descargar el PDF"))
                    }
                }
            }
        }
        // Keys join position and id, so section 0 with id "intro" gives "0-intro". This keeps keys
        // unique even when two sections share an id.
        itemsIndexed(sections, key = { index, section -> "$index-${section.id}" }) { _, section ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(shown(section.title), style = MaterialTheme.typography.titleMedium)
                // Subtitle and period are shown untranslated, and only the title and body go
                // through shown.
                if (section.subtitle.isNotBlank()) Text(section.subtitle, color = TealDeep)
                section.period?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                Text(shown(section.body), style = MaterialTheme.typography.bodyLarge)
                section.elevationWaitlistUrl?.let { url ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) {
                        Text(pick(language, "Rejoindre la liste Élévation", "Join the Elevation list", "Unirme a la lista Elevación"))
                    }
                }
            }
        }
        // Feedback is asked for the complete report and the forecasts; the free preview has none.
        if (type != "free_preview") {
            item {
                // The spacer keeps this last item measurable, so the list composes it before the card has content.
                Column {
                    Spacer(Modifier.height(8.dp))
                    // The kind sent with the feedback is "annual" for the forecasts and "full" for
                    // every other type that reaches this item.
                    ReaderFeedback(mobileApi, tokens.accessToken, member.requestId, if (type == "annual_forecasts") "annual" else "full", language, onCredit)
                }
            }
        }
    }
}
