/*
 * Holds one voice-time balance snapshot and reduces it to spendable seconds; withFeedbackBalance
 * carries the feedback bonus fields over from another snapshot.
 */
package life.mykey.divinepath.network

data class MobileVoiceUsage(
    val plan: String,
    val monthlyAllowanceSeconds: Int,
    val monthlyUsedSeconds: Int,
    val topupRemainingSeconds: Int,
    val trialRemainingSeconds: Int,
    val sessionMaximumSeconds: Int,
    val renewsAt: String?,
    val feedbackBonusRemainingSeconds: Int = 0,
    val feedbackBonusRequestId: String? = null,
) {
    fun withFeedbackBalance(source: MobileVoiceUsage) = copy(
        feedbackBonusRemainingSeconds = source.feedbackBonusRemainingSeconds,
        feedbackBonusRequestId = source.feedbackBonusRequestId,
    )

    /**
     * Bonus seconds are added for every plan, even unknown ones, and overused allowance clamps to
     * zero, so "plus" with 600 allowed, 700 used, 120 top-up and 30 bonus gives 150.
     */
    val availableSeconds: Int
        get() = feedbackBonusRemainingSeconds + when (plan) {
            "essential" -> (monthlyAllowanceSeconds - monthlyUsedSeconds).coerceAtLeast(0) + topupRemainingSeconds
            "plus" -> (monthlyAllowanceSeconds - monthlyUsedSeconds).coerceAtLeast(0) + topupRemainingSeconds
            "trial" -> trialRemainingSeconds
            else -> 0
        }
}
