/*
 * Shows a signed-in member's daily home, with a one-time card above it asking whether to turn on
 * the morning daily key. Whether the card shows comes from a per-member flag read from
 * DailyKeyNotificationScheduler. Either answer writes that flag back and hides the card at once.
 * Yes goes through enableDailyKey, which either enables the scheduler directly or launches the
 * permission request built by rememberNotificationPermission, whose callback enables it only on a
 * grant.
 */
package life.mykey.divinepath.ui.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.ActionWeek
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler

/**
 * Tab 0: the daily home, with the one-time question about the daily key notification above it.
 */
@Composable
internal fun DailyTab(
    language: AppLanguage,
    member: MobileMember,
    days: Map<String, Int>,
    delivered: DailyKeyNotificationScheduler.Delivered?,
    sync: suspend (String, String, ActionChange?) -> ActionWeek,
    reviewDate: String?,
    onToday: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on member.id, so a different member re-reads their own flag instead of inheriting the
    // previous member's answer; after that, the local state is flipped directly and storage is not
    // read again.
    var asked by remember(member.id) { mutableStateOf(DailyKeyNotificationScheduler.promptHandled(context, member.id)) }
    // The launcher is registered on every composition, even while the card is hidden, because it
    // has to exist before the Yes button can launch it.
    val notificationPermission = rememberNotificationPermission()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (!asked) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        pick(
                            language,
                            "Recevoir ta clé du jour chaque matin ?",
                            "Get your daily key every morning?",
                            "¿Recibir tu clave del día cada mañana?"
                        )
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The flag is written before the notification is enabled, so even a denied
                        // permission request does not bring the question back for this member.
                        Button(onClick = {
                            DailyKeyNotificationScheduler.markPromptHandled(context, member.id)
                            asked = true
                            enableDailyKey(context, notificationPermission)
                        }) { Text(pick(language, "Oui", "Yes", "Sí")) }
                        // Not now records the same flag as Yes, so the question is not asked
                        // again; only Yes turns anything on.
                        TextButton(onClick = {
                            DailyKeyNotificationScheduler.markPromptHandled(context, member.id)
                            asked = true
                        }) { Text(pick(language, "Plus tard", "Not now", "Ahora no")) }
                    }
                }
            }
        }
        // Themes are read from the scheduler on each recomposition for this member and language;
        // the other arguments are passed through unchanged.
        MemberDailyHome(
            language,
            member.displayName,
            days,
            delivered,
            DailyKeyNotificationScheduler.themes(context, member.id, language),
            sync,
            reviewDate,
            onToday
        )
    }
}

/**
 * The POST_NOTIFICATIONS request; once granted, the daily key is switched on. onAnswered runs
 * after either answer.
 */
@Composable
internal fun rememberNotificationPermission(onAnswered: () -> Unit = {}): ManagedActivityResultLauncher<String, Boolean> {
    val context = LocalContext.current
    // The callback gets the user's answer: a denial enables nothing, but onAnswered runs either
    // way, and DailyTab relies on the empty default.
    return rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) DailyKeyNotificationScheduler.enable(context)
        onAnswered()
    }
}

/**
 * Switches the daily key on, asking for the notification permission first where Android needs it.
 */
internal fun enableDailyKey(context: Context, permission: ManagedActivityResultLauncher<String, Boolean>) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that, or
    // when it is already granted, no dialog is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // Enabling is left to the launcher callback in rememberNotificationPermission, which runs
        // only after the user answers.
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        DailyKeyNotificationScheduler.enable(context)
    }
}
