package life.mykey.divinepath.domain

object VoiceOfferPolicy {
    /**
     * [currentPlan] is a plan id such as `trial`, `essential` or `plus`, compared case-insensitively.
     * Trial minutes are used up (even if [availableSeconds] > 0) → trial CTA; any [trialRemainingSeconds] ≤ 0 qualifies.
     * Essential: prompt Plus. Plus with 0 balance: top-up only. Essential with 0 balance stacks both.
     */
    fun evaluate(
        currentPlan: String?,
        trialRemainingSeconds: Int?,
        availableSeconds: Int?,
    ): VoiceOfferVisibility {
        // Any missing input hides all four offers rather than guessing a state.
        if (currentPlan == null || trialRemainingSeconds == null || availableSeconds == null) {
            return VoiceOfferVisibility(
                showEssential = false,
                showPlusUpgrade = false,
                showBalance = false,
                showTopUp = false,
            )
        }
        val key = currentPlan.lowercase()
        val trialExhausted = trialRemainingSeconds <= 0
        // Any other plan id, trial included, gets no balance or top-up.
        val subscriptionPlan = key == "essential" || key == "plus"
        // Top-up needs exactly 0 seconds, so a negative balance hides it.
        return VoiceOfferVisibility(
            showEssential = key == "trial" && trialExhausted,
            showPlusUpgrade = key == "essential",
            showBalance = subscriptionPlan,
            showTopUp = subscriptionPlan && availableSeconds == 0,
        )
    }
}
