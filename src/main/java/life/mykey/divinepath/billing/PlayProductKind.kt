/*
 * Tells whether a Play product is a subscription or a one-time purchase.
 */
package life.mykey.divinepath.billing

enum class PlayProductKind {
    SUBSCRIPTION,
    ONE_TIME,
}
