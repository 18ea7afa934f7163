/*
 * Declares calls for checking and submitting buyer feedback, fetching offer stories and recording
 * exposures; only exposure recording and feedback submission accept a null token.
 */
package life.mykey.divinepath.network

import org.json.JSONException
import org.json.JSONObject

interface ReaderExperienceApi {
    fun buyerFeedbackStatus(token: String, requestId: String, document: String?): BuyerFeedbackStatus
    fun offerStories(token: String, requestId: String, offer: String, locale: String): OfferStories
    fun recordOfferExposure(token: String?, exposureId: String, storyId: String)

    @Throws(JSONException::class)
    fun submitBuyerFeedback(token: String?, payload: JSONObject): Int
}
