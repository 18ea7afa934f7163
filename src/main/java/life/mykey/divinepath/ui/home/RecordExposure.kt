/*
 * Records an offer exposure through the API under the given exposure id.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.OfferStory
import life.mykey.divinepath.network.ReaderExperienceApi

internal suspend fun recordExposure(
    api: ReaderExperienceApi,
    token: String,
    exposureId: String,
    story: OfferStory?
) {
    // A null story sends an empty string as the story id.
    api.recordOfferExposure(token, exposureId, story?.id ?: "")
}
