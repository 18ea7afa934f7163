/*
 * Fetches a buyer feedback status from the API, passing token, request id and the nullable
 * document unchanged.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.BuyerFeedbackStatus
import life.mykey.divinepath.network.ReaderExperienceApi

internal suspend fun fetchBuyerFeedbackStatus(
    api: ReaderExperienceApi,
    token: String,
    requestId: String,
    document: String?
): BuyerFeedbackStatus = api.buyerFeedbackStatus(token, requestId, document)
