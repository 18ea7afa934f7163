/*
 * Holds the four flags that VoiceOfferPolicy.evaluate sets; all four are false when any of its
 * inputs is null.
 */
package life.mykey.divinepath.domain

data class VoiceOfferVisibility(
    val showEssential: Boolean,
    val showPlusUpgrade: Boolean,
    val showBalance: Boolean,
    val showTopUp: Boolean,
)
