/*
 * Holds two response flags: eligibility and whether the bonus was already granted.
 */
package life.mykey.divinepath.network

data class BuyerFeedbackStatus(
    val eligible: Boolean, val bonusAlreadyGranted: Boolean,
)
