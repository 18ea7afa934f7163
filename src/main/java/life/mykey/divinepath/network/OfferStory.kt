/*
 * One story's id, text and signature, as listed in OfferStories.
 */
package life.mykey.divinepath.network

data class OfferStory(
    val id: String,
    val text: String,
    val signature: String,
)
