package life.mykey.divinepath.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.ui.theme.Ivory

// Used with clearAndSetSemantics: drops the children's semantics and sets none.
private fun clearSemantics(semantics: SemanticsPropertyReceiver) = Unit

/**
 * Writes back one more than the current value, so 3 becomes 4.
 */
private fun incrementCounter(state: MutableIntState) = setCounter(state, counter(state) + 1)

/**
 * Marks the node as a heading so screen readers can jump between sections.
 */
private fun headingSemantics(semantics: SemanticsPropertyReceiver) { semantics.heading() }

/**
 * Every pick call here lists French, English, then Spanish.
 */
@Composable
private fun RowScope.ReloadLabel(language: AppLanguage) =
    Text(pick(language, "Recharger ma semaine", "Reload my week", "Volver a cargar mi semana"))

@Composable
private fun RowScope.SeeGuidanceLabel(language: AppLanguage) =
    Text(pick(language, "Voir le conseil d\u2019aujourd\u2019hui", "See today\u2019s guidance", "Ver el consejo de hoy"))

/**
 * The label reads expandedState, so it switches between "Show less" and "Read more" each time
 * toggleExpanded flips the value.
 */
@Composable
private fun RowScope.ExpandLabel(
    language: AppLanguage,
    expandedState: MutableState<Boolean>,
) = Text(
    if (isExpanded(expandedState)) pick(language, "Replier la lecture", "Show less", "Mostrar menos")
    else pick(language, "Lire la suite", "Read more", "Leer m\u00e1s"),
    color = Ivory,
)

private fun toggleExpanded(state: MutableState<Boolean>) = setExpanded(state, !isExpanded(state))
