/*
 * How a verified purchase is finalized: acknowledged or consumed.
 */
package life.mykey.divinepath.billing

enum class VerifiedPurchaseAction {
    ACKNOWLEDGE,
    CONSUME,
}
