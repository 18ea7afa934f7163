/*
 * Shows a one-line greeting in the chosen language, marked as a heading for accessibility services
 * and drawn in the title style.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.ui.theme.DeepIndigo

/**
 * The greeting above the day's date; a blank or missing name gives the greeting alone.
 */
@Composable
fun WelcomeBlock(language: AppLanguage, displayName: String?) {
    // Trimming first means a name made only of spaces counts as empty and gets the bare greeting,
    // and a padded name loses its outer spaces.
    val name = displayName?.trim().orEmpty()
    Text(
        if (name.isEmpty()) pick(language, "Bonjour", "Hello", "Hola")
        else pick(language, "Bonjour $name", "Hello $name", "Hola $name"),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleLarge,
        color = DeepIndigo
    )
}
