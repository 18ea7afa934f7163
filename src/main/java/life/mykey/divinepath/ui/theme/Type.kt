/*
 * Replaces three Material 3 text styles with the app's fonts and sizes, and every other style
 * keeps its default. The two heading styles use the platform serif family at SemiBold, while body
 * text stays sans-serif at normal weight.
 */
package life.mykey.divinepath.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val serif = FontFamily.Serif
/**
 * Line heights sit 6 to 8 sp above font size: 34 to 40, 24 to 30, 16 to 24.
 */
val Typography = Typography(
    displaySmall = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 34.sp, lineHeight = 40.sp),
    titleLarge = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 30.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal),
)
