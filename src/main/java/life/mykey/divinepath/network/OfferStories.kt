/*
 * Bundles one offer's stories with the exposure id and variant.
 */
package life.mykey.divinepath.network

data class OfferStories(
    val exposureId: String,
    val variant: String,
    val stories: List<OfferStory>,
)
