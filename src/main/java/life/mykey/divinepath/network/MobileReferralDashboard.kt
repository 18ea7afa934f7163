/*
 * Holds a member's referral program state: enrollment flags, optional code, links and commission
 * terms, and pending, approved and paid amounts in one currency; only enrollmentUrl has a default.
 */
package life.mykey.divinepath.network

data class MobileReferralDashboard(
    val programStatus: String,
    val enrollmentEnabled: Boolean,
    val attributionEnabled: Boolean,
    val enrolled: Boolean,
    val referralCode: String?,
    val shareUrl: String?,
    val enrollmentUrl: String? = null,
    val termsVersion: String?,
    val commissionRateLabel: String?,
    val commissionPolicy: MobileCommissionPolicy?,
    val pendingAmount: Double?,
    val approvedAmount: Double?,
    val paidAmount: Double?,
    val currency: String,
)
