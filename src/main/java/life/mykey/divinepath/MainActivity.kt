/*
 * Hosts the app's Compose UI and turns notification launches into state the home screen reads.
 * Intent extras flow through readDailyIntent into a request counter and an optional evening-review
 * target. DivineHomeScreen receives both, plus a callback that clears them. A lotus opening
 * overlay may play first; it is decided once in onCreate and is cancelled by any daily-key intent.
 * Each resume calls the daily notification scheduler again.
 */
package life.mykey.divinepath

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.notifications.EveningReview
import life.mykey.divinepath.ui.LotusOpening
import life.mykey.divinepath.ui.home.DivineHomeScreen
import life.mykey.divinepath.ui.theme.MonCheminDivinTheme

class MainActivity : ComponentActivity() {
    /**
     * Counter incremented for each daily-key intent, so a repeated launch still produces a new
     * value; the home screen's callback resets it to 0.
     */
    private val dailyRequest = mutableIntStateOf(0)
    private val eveningTarget = mutableStateOf<Triple<String, String, String>?>(null)
    private val showOpening = mutableStateOf(false)

    private fun readDailyIntent(intent: Intent) {
        if (intent.getBooleanExtra("open_daily_key", false)) {
            val member = intent.getStringExtra("reviewMember")
            val report = intent.getStringExtra("reviewReport")
            val day = intent.getStringExtra("reviewDay")
            // A target is kept only for the evening-review action with all three extras present
            // and a day shaped as four, two and two digits joined by hyphens; otherwise it becomes
            // null, dropping any earlier target.
            eveningTarget.value =
                if (
                    intent.action == EveningReview.ACTION &&
                    member != null &&
                    report != null &&
                    day != null &&
                    day.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                ) {
                    Triple(member, report, day)
                } else {
                    null
                }
            // Opening the app from a notification skips the opening animation.
            showOpening.value = false
            dailyRequest.intValue += 1
            // Clearing the flag keeps a later read of this same Intent from counting it again.
            intent.removeExtra("open_daily_key")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that first created the
        // activity.
        setIntent(intent)
        readDailyIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        DailyKeyNotificationScheduler.schedule(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The opening plays only on a fresh launcher start (no saved state, MAIN or no action),
        // when animator scale is above zero (1 when unset), and when touch exploration is off.
        showOpening.value =
            savedInstanceState == null &&
            (intent.action == Intent.ACTION_MAIN || intent.action == null) &&
            Settings.Global.getFloat(
                contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) > 0f &&
            !getSystemService(AccessibilityManager::class.java).isTouchExplorationEnabled
        // Runs after the opening decision so a daily-key intent can switch it back off.
        readDailyIntent(intent)
        enableEdgeToEdge()
        setContent {
            MonCheminDivinTheme {
                Box(Modifier, Alignment.TopStart) { // Conteneur Box pour l'overlay absolu
                    val openingAlreadyPlayed = remember { mutableStateOf(false) }
                    // Once the fade is requested, the home screen composes beneath the
                    // still-drawing overlay.
                    val playOpening = showOpening.value && !openingAlreadyPlayed.value
                    if (!playOpening) {
                        DivineHomeScreen(
                            dailyRequest.intValue,
                            eveningTarget.value,
                            {
                                dailyRequest.intValue = 0
                                eveningTarget.value = null
                            }
                        )
                    }
                    
                    if (showOpening.value) {
                        // Icônes de barres système claires pendant l'ouverture, restaurées ensuite
                        DisposableEffect(Unit) {
                            val view = window.decorView
                            val controller = WindowCompat.getInsetsController(window, view)
                            val lightStatus = controller.isAppearanceLightStatusBars
                            val lightNavigation = controller.isAppearanceLightNavigationBars
                            controller.isAppearanceLightStatusBars = false
                            controller.isAppearanceLightNavigationBars = false
                            onDispose {
                                controller.isAppearanceLightStatusBars = lightStatus
                                controller.isAppearanceLightNavigationBars = lightNavigation
                            }
                        }
                        // Remembered so the lambda keeps the same identity across recompositions.
                        val fadeRequested = remember { { openingAlreadyPlayed.value = true } }
                        val finished = { showOpening.value = false }
                        LotusOpening(fadeRequested, finished)
                    }
                }
            }
        }
    }
}
