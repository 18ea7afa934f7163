/*
 * Applies Material 3 with one fixed light color scheme built from the palette and the app
 * Typography, so every screen wrapped in MonCheminDivinTheme gets the same colors and fonts.
 */
package life.mykey.divinepath.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset, such as error and the container colors, keep the lightColorScheme defaults.
 */
private val DivineColorScheme = lightColorScheme(
    primary = TealDeep,
    onPrimary = Ivory,
    secondary = DivineGold,
    onSecondary = DeepIndigo,
    tertiary = TealLight,
    background = Ivory,
    onBackground = TealDeep,
    surface = Ivory,
    onSurface = TealDeep,
    outline = TealLight,
)

@Composable
fun MonCheminDivinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DivineColorScheme, typography = Typography, content = content)
}
