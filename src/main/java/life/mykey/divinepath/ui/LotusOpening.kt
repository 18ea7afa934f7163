/*
 * Full-screen Compose splash driven by one Animatable clock running from 0 to 1, with every drawn
 * element derived from that value: a dark radial backdrop, a gold bloom and arc, nine digits
 * fading in around the arc one after another, a cropped lotus image, and two expanding ripple
 * ovals. The clock runs to 0.83, calls onReveal, then runs to 1 while the graphics layer fades the
 * screen out, and finally calls onFinished. A tap calls onFinished at once. Geometry is cached per
 * draw size, while each frame reads only the clock.
 */
package life.mykey.divinepath.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import life.mykey.divinepath.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

private val Night = Color(0xFF100937)
private val Gold = Color(0xFFEDCA89)

/**
 * Maps time linearly into 0..1 over start..end, clamps it, then applies smoothstep 3x²−2x³; e.g.
 * time 0.415 over 0..0.83 gives x=0.5 and returns 0.5.
 */
private fun phase(time: Float, start: Float, end: Float): Float =
    ((time - start) / (end - start)).coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

@Composable
fun LotusOpening(onReveal: () -> Unit, onFinished: () -> Unit) {
    // Read only inside graphicsLayer and draw lambdas, so each animation frame redraws without
    // recomposing.
    val time = remember { Animatable(0f) }
    // The effect is keyed on Unit and launches once, so these wrappers let it call the latest
    // callbacks passed in.
    val finish by rememberUpdatedState(onFinished)
    val reveal by rememberUpdatedState(onReveal)
    // The opening plays up to 0.83, then the remaining range fades the whole screen out.
    LaunchedEffect(Unit) {
        // Total run is 2600 ms: 0.83 of the range in 2160 ms, the last 0.17 in 440 ms.
        time.animateTo(0.83f, tween(2160, easing = LinearEasing))
        reveal()
        time.animateTo(1f, tween(440, easing = LinearEasing))
        finish()
    }
    val lotus = ImageBitmap.imageResource(R.drawable.brand_lotus_icon)
    val numberMeasurer = rememberTextMeasurer()
    Box(
        Modifier
            .fillMaxSize()
            .testTag("lotus-opening")
            .pointerInput(Unit) { detectTapGestures { finish() } }
            .graphicsLayer { alpha = 1f - phase(time.value, 0.83f, 1f) }
            .drawWithCache {
                // Badge length is the smallest of width, 94% of height and 520dp; at 1080x1920 px
                // and density 3 that is min(1080, 1804.8, 1560) = 1080.
                val badge = minOf(size.width, size.height * 0.94f, 520.dp.toPx())
                val center = Offset(size.width * 0.5f, size.height * 0.48f)
                val backdrop = Brush.radialGradient(listOf(Color(0xFF303051), Color(0xFF1E183B), Night), center, badge * 0.78f)
                val bloom = Brush.radialGradient(listOf(Gold.copy(.22f), Gold.copy(.07f), Color.Transparent), center, badge * 0.37f)
                // Digits are measured once per cache rebuild and reused every frame.
                val digits = (1..9).map { numberMeasurer.measure(it.toString(), TextStyle(fontFamily = FontFamily.Serif, fontSize = 16.sp)) }
                onDrawBehind {
                    val t = time.value
                    val bloomAmount = phase(t, 0f, 0.75f)
                    drawRect(Night)
                    drawRect(backdrop)
                    drawCircle(bloom, badge * 0.37f, center, alpha = 0.3f + 0.7f * bloomAmount)
                    drawArc(Gold.copy(.19f * bloomAmount), 162f, 216f, false, center - Offset(badge * 0.36f, badge * 0.31f), Size(badge * 0.72f, badge * 0.62f), style = Stroke(0.7.dp.toPx()))
                    // Digits sit 27° apart from 162°, so digit 9 lands at 378°, which is 18°,
                    // matching the end of the 216° arc drawn above.
                    digits.forEachIndexed { i, digit ->
                        val angle = (162.0 + i * 27.0) * PI / 180.0
                        // Each digit's fade window starts 0.032 later; digit 9 fades over
                        // 0.306..0.576.
                        val p = phase(t, 0.05f + i * 0.032f, 0.32f + i * 0.032f)
                        val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                        // Labels sit 0.047·badge outside the ellipse with radii 0.36 and 0.31
                        // badge and rise 4dp into place as p goes to 1. The dots drawn below sit
                        // on the ellipse itself.
                        val anchor = center + Offset(direction.x * (badge * 0.36f + 0.047f * badge), direction.y * (badge * 0.31f + 0.047f * badge) + (1f - p) * 4.dp.toPx())
                        drawText(digit, Gold.copy(.91f * p), anchor - Offset(digit.size.width / 2f, digit.size.height / 2f))
                        drawCircle(Gold.copy(.77f * p), 1.25.dp.toPx(), center + Offset(direction.x * (badge * 0.36f), direction.y * (badge * 0.31f)))
                    }
                    val lotusWidth = badge * (0.445f + 0.025f * bloomAmount)
                    // Keeps the 282:203 aspect ratio of the cropped source region.
                    val lotusHeight = lotusWidth * 203f / 282f
                    // Only the 282x203 region of the icon holding the lotus is drawn.
                    drawImage(lotus, srcOffset = IntOffset(75, 115), srcSize = IntSize(282, 203), dstOffset = IntOffset((center.x - lotusWidth / 2f).roundToInt(), (center.y - lotusHeight / 2f + (1f - bloomAmount) * 4.dp.toPx()).roundToInt()), dstSize = IntSize(lotusWidth.roundToInt(), lotusHeight.roundToInt()), alpha = 0.66f + 0.34f * phase(t, 0f, 0.38f))
                    for (i in 0 until 2) {
                        // Ripple windows are 0.14..0.79 and 0.30..0.91. In the oval below,
                        // sin(p·π) makes alpha rise to its peak at p=0.5 and fall back to 0.
                        val p = phase(t, 0.14f + i * 0.16f, 0.79f + i * 0.12f)
                        val ringWidth = badge * (0.075f + 0.17f * p)
                        // The flat ring is centred 0.19·badge below the centre, and its height is
                        // 0.19 of its width.
                        drawOval(Gold.copy(.28f * sin(p * PI).toFloat().coerceAtLeast(0f)), Offset(center.x - ringWidth, center.y + badge * 0.19f - ringWidth * 0.095f), Size(ringWidth * 2f, ringWidth * 0.19f), style = Stroke(0.85.dp.toPx()))
                    }
                }
            }
    )
}
