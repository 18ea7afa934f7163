/*
 * Six opaque ARGB colors for the app; all but AquaMist feed the light color scheme in Theme.kt.
 */
package life.mykey.divinepath.ui.theme

import androidx.compose.ui.graphics.Color

val DeepIndigo = Color(0xFF10083E)
val TealDeep = Color(0xFF0E5360)
val TealLight = Color(0xFF7FC9C6)
val AquaMist = Color(0xFFD6F0EC)
val DivineGold = Color(0xFFD6A33D)
val Ivory = Color(0xFFFFFBF2)
