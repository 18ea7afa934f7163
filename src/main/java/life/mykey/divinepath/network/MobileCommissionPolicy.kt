/*
 * Describes a versioned commission policy with separate whole-number percentage rates for digital
 * and voice, the eligible transaction types, and two label strings.
 */
package life.mykey.divinepath.network

data class MobileCommissionPolicy(
    val version: String,
    val publiclyActive: Boolean,
    val digitalRatePercent: Int,
    val voiceRatePercent: Int,
    val eligibleTransactionTypes: List<String>,
    val basisLabel: String,
    val approvalLabel: String,
)
