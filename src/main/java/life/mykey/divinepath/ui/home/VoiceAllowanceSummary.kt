/*
 * Renders a card that summarises a user's voice-time balance from a MobileVoiceUsage, with each
 * label chosen through pick from French, English and Spanish text, passed in that order. The plan
 * string decides which rows appear: "essential" and "plus" get a monthly balance, a progress bar,
 * the amount used, any top-up and a renewal note, and "trial" gets a trial-remaining row. Any
 * other plan gets only the common rows. VoiceDetail lays out each label/value pair, and
 * voiceDuration turns every seconds count on the card into text.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.ui.theme.AquaMist
import life.mykey.divinepath.ui.theme.DeepIndigo
import life.mykey.divinepath.ui.theme.Ivory
import life.mykey.divinepath.ui.theme.TealDeep

/**
 * Builds the card from the usage fields and the language, and reads no other state. topUpAllowance
 * is shown word for word, and the hint that uses it only appears on a paid plan with time still
 * available.
 */
@Composable
fun VoiceAllowanceSummary(
    language: AppLanguage,
    usage: MobileVoiceUsage,
    topUpAllowance: String? = null,
) {
    val plan = usage.plan
    // Only these two exact strings count as paid, so a plan in a different case or spelling falls
    // through to the unpaid rows.
    val isPaidPlan = plan == "essential" || plan == "plus"
    // Any plan other than the three known ones, including an unexpected value, gets the generic
    // credit label and no plan-specific rows below.
    val planLabel = when (plan) {
        "essential" -> pick(language, "Forfait Essentiel", "Essential plan", "Plan Esencial")
        "plus" -> pick(language, "Forfait Plus", "Plus plan", "Plan Plus")
        "trial" -> pick(language, "Essai vocal", "Voice trial", "Prueba de voz")
        else -> pick(language, "Crédit vocal", "Voice credit", "Crédito de voz")
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Ivory,
        border = BorderStroke(1.dp, TealDeep.copy(alpha = 0.20f)),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Marked as a heading in semantics so that screen readers can move to the plan name
            // directly.
            Text(
                text = planLabel,
                modifier = Modifier.semantics { heading() },
                color = TealDeep,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Column {
                // The large figure is the total available time, which can combine several sources
                // shown separately below.
                Text(
                    text = voiceDuration(usage.availableSeconds),
                    color = DeepIndigo,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 38.sp,
                )
                Text(
                    text = pick(
                        language,
                        "Temps de voix disponible",
                        "Voice time available",
                        "Tiempo de voz disponible",
                    ),
                    color = TealDeep,
                    fontSize = 15.sp,
                )
            }
            // Divides the headline total from the per-source breakdown that follows.
            HorizontalDivider(color = TealDeep.copy(alpha = 0.18f))
            if (isPaidPlan) {
                // Clamped at zero so overuse never shows a negative balance. For example, an
                // allowance of 3600 with 4000 used gives 0, not -400.
                val monthlyRemainingSeconds = (usage.monthlyAllowanceSeconds - usage.monthlyUsedSeconds)
                    .coerceAtLeast(0)
                val remainingLabel = voiceDuration(monthlyRemainingSeconds)
                val allowanceLabel = voiceDuration(usage.monthlyAllowanceSeconds)
                VoiceDetail(
                    label = pick(
                        language,
                        "Solde du mois",
                        "Monthly balance",
                        "Saldo del mes",
                    ),
                    value = pick(
                        language,
                        "$remainingLabel sur $allowanceLabel",
                        "$remainingLabel of $allowanceLabel",
                        "$remainingLabel de $allowanceLabel",
                    ),
                )
                // Skipped when the allowance is zero, so the division below never divides by zero.
                if (usage.monthlyAllowanceSeconds > 0) {
                    LinearProgressIndicator(
                        progress = {
                            (monthlyRemainingSeconds.toFloat() / usage.monthlyAllowanceSeconds).coerceIn(0f, 1f)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = TealDeep,
                        trackColor = AquaMist,
                    )
                }
                VoiceDetail(
                    label = pick(language, "Utilisé ce mois-ci", "Used this month", "Usado este mes"),
                    value = voiceDuration(usage.monthlyUsedSeconds),
                )
                // A top-up row appears only while some top-up time is left. A zero or negative
                // value hides it.
                if (usage.topupRemainingSeconds > 0) {
                    VoiceDetail(
                        label = pick(
                            language,
                            "Recharge restante",
                            "Top-up remaining",
                            "Recarga restante",
                        ),
                        value = voiceDuration(usage.topupRemainingSeconds),
                    )
                }
            } else if (plan == "trial") {
                // Only trial plans show this row. Plans that are neither paid nor trial show no
                // plan-specific row at all.
                VoiceDetail(
                    label = pick(language, "Essai restant", "Trial remaining", "Prueba restante"),
                    value = voiceDuration(usage.trialRemainingSeconds),
                )
            }
            // The review bonus is checked for every plan, paid, trial or other, and is shown only
            // while positive.
            if (usage.feedbackBonusRemainingSeconds > 0) {
                VoiceDetail(
                    label = pick(
                        language,
                        "Bonus d’avis restant",
                        "Review bonus remaining",
                        "Bono por opinión restante",
                    ),
                    value = voiceDuration(usage.feedbackBonusRemainingSeconds),
                )
            }
            // A zero or negative session limit hides both the limit row and its divider.
            if (usage.sessionMaximumSeconds > 0) {
                HorizontalDivider(color = TealDeep.copy(alpha = 0.18f))
                VoiceDetail(
                    label = pick(
                        language,
                        "Maximum par conversation",
                        "Maximum per conversation",
                        "Máximo por conversación",
                    ),
                    value = voiceDuration(usage.sessionMaximumSeconds),
                )
                // The note appears only when the total left exceeds one session's cap. For
                // example, 5400 available against a 3600 cap shows it, while exactly 3600 does
                // not.
                if (usage.availableSeconds > usage.sessionMaximumSeconds) {
                    Text(
                        text = pick(
                            language,
                            "Tu peux commencer une autre conversation avec le temps qu’il te reste.",
                            "You can start another conversation with your remaining time.",
                            "Puedes iniciar otra conversación con el tiempo que te queda.",
                        ),
                        color = TealDeep,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
            if (isPaidPlan) {
                HorizontalDivider(color = TealDeep.copy(alpha = 0.18f))
                // The reset time is fixed text and does not come from the usage data.
                VoiceDetail(
                    label = pick(language, "Renouvellement", "Monthly reset", "Renovación"),
                    value = pick(
                        language,
                        "Le 1er du mois à 0 h UTC",
                        "1st of the month, 00:00 UTC",
                        "El día 1 a las 00:00 UTC",
                    ),
                )
                // Needs both time still left and a top-up amount from the caller. A null
                // topUpAllowance always hides this message.
                if (usage.availableSeconds > 0 && topUpAllowance != null) {
                    Text(
                        text = pick(
                            language,
                            "Une fois ton solde épuisé, tu pourras ajouter $topUpAllowance.",
                            "When your balance runs out, you can add $topUpAllowance.",
                            "Cuando se agote tu saldo, podrás añadir $topUpAllowance.",
                        ),
                        color = TealDeep,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one label/value row of the card, used for every detail line in the summary.
 */
@Composable
private fun VoiceDetail(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With weights of 1 and 0.9, the label takes about 53% of the row width (1 ÷ 1.9) and the
        // value takes the rest.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TealDeep,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        // The value is right-aligned so that the figures line up at the card's edge, and it wraps
        // inside its share of the row rather than pushing the label.
        Text(
            text = value,
            modifier = Modifier.weight(0.9f),
            color = DeepIndigo,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            lineHeight = 21.sp,
        )
    }
}

/**
 * Seconds as hours, minutes and seconds; the units read the same in French, English and Spanish.
 */
fun voiceDuration(seconds: Int): String {
    // Negative input is treated as zero, so it renders as "0 s".
    val total = seconds.coerceAtLeast(0)
    val hours = total / 3600
    // Minutes are those left over after whole hours. For example, 3725 gives 1 hour and 2 minutes,
    // with 5 seconds remaining.
    val minutes = total % 3600 / 60
    val rest = total % 60
    return when {
        // Once there is at least an hour, seconds are dropped. So 3725 reads "1 h 2 min", and 3600
        // reads "1 h" because zero minutes are omitted.
        hours > 0 -> if (minutes > 0) "$hours h $minutes min" else "$hours h"
        // Under an hour, seconds are kept unless they are zero. So 125 reads "2 min 5 s", 120
        // reads "2 min", and anything under a minute falls to the seconds-only form.
        minutes > 0 -> if (rest > 0) "$minutes min $rest s" else "$minutes min"
        else -> "$rest s"
    }
}
