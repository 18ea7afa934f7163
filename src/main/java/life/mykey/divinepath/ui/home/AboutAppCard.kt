/*
 * Shows a collapsible "about and legal" card and a short note about the assistant's limits, with
 * every label picked for the current AppLanguage. The card keeps a single saveable expanded flag.
 * Tapping the header flips that flag. Only while it is true are LegalDocument entries listed, each
 * as a tappable row that opens its language-specific URL in a browser. If opening fails, a
 * localized toast appears instead. AssistantScopeNote is independent and only renders a localized
 * disclaimer paragraph.
 */
package life.mykey.divinepath.ui.home

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.ui.theme.DeepIndigo
import life.mykey.divinepath.ui.theme.Ivory
import life.mykey.divinepath.ui.theme.TealDeep

@Composable
fun AboutAppCard(language: AppLanguage) {
    // rememberSaveable keeps the flag through recomposition and saved-state restoration such as
    // rotation, so the card does not collapse again on its own; it starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val title = pick(
        language,
        fr = "À propos et informations légales",
        en = "About and legal information",
        es = "Acerca de la app e información legal",
    )
    // This localized text is attached to the header's semantics so accessibility services announce
    // the expanded or collapsed state, which the plus and minus glyphs alone do not convey.
    val stateDescription = when {
        expanded -> pick(language, fr = "Déplié", en = "Expanded", es = "Expandido")
        else -> pick(language, fr = "Replié", en = "Collapsed", es = "Contraído")
    }
    // Composition locals are read here, in composable scope, because the click lambdas below are
    // not composable and cannot read them themselves.
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current

    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Ivory,
        contentColor = DeepIndigo,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Clickable is applied before padding, so the padded area is part of the touch target.
            // The whole header, not just the glyph, toggles the card.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .semantics { this.stateDescription = stateDescription }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${pick(language, fr = "Version", en = "Version", es = "Versión")} 1.63 (63)",
                        color = TealDeep,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(if (expanded) "\u2212" else "+", style = MaterialTheme.typography.titleLarge)
            }
            if (expanded) {
                // Rows follow the order of LegalDocument.entries, each preceded by a divider so
                // the first is separated from the header.
                LegalDocument.entries.forEach { document ->
                    HorizontalDivider()
                    // heightIn(min = 48.dp) keeps each link row at least 48dp tall, a common
                    // minimum touch-target size, even when the label is short.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // On Android, openUri can throw IllegalArgumentException when no
                                // app can open the URI. Catching it shows a long toast instead of
                                // crashing; other exception types are not caught.
                                try {
                                    uriHandler.openUri(document.url(language))
                                } catch (_: IllegalArgumentException) {
                                    Toast.makeText(
                                        context,
                                        pick(
                                            language,
                                            fr = "Impossible d’ouvrir le navigateur.",
                                            en = "Unable to open the browser.",
                                            es = "No se pudo abrir el navegador.",
                                        ),
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            }
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take the remaining width and wrap, keeping the
                        // arrow pinned at the row's end.
                        Text(
                            pick(language, fr = document.fr, en = document.en, es = document.es),
                            modifier = Modifier.weight(1f),
                            color = TealDeep,
                        )
                        Text("↗", color = TealDeep)
                    }
                }
            }
        }
    }
}

/**
 * Renders the disclaimer as full-width text with slight horizontal padding; it holds no state and
 * does nothing on tap.
 */
@Composable
fun AssistantScopeNote(language: AppLanguage) {
    Text(
        pick(
            language,
            fr = "L’IA t’offre des pistes de réflexion et peut se tromper. Ses conseils ne remplacent pas ceux d’un psychologue ou d’un autre professionnel de la santé.",
            en = "AI offers ideas to reflect on and can make mistakes. Its guidance does not replace advice from a psychologist or another health professional.",
            es = "La IA te ofrece ideas para reflexionar y puede equivocarse. Sus sugerencias no sustituyen la orientación de un psicólogo u otro profesional de la salud.",
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        color = TealDeep,
        style = MaterialTheme.typography.bodyMedium,
    )
}
