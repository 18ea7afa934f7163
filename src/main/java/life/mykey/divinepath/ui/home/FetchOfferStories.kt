/*
 * Fetches the stories for one offer from the API, sending the language as its lowercased enum
 * constant name.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.OfferStories
import life.mykey.divinepath.network.ReaderExperienceApi

internal suspend fun fetchOfferStories(
    api: ReaderExperienceApi,
    token: String,
    requestId: String,
    offer: String,
    language: AppLanguage
): OfferStories = api.offerStories(token, requestId, offer, language.name.lowercase())
