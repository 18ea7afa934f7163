/*
 * Submits buyer feedback; the payload must be JSON object text, or JSONObject throws
 * JSONException.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.ReaderExperienceApi

import org.json.JSONObject

internal suspend fun sendBuyerFeedback(
    api: ReaderExperienceApi,
    token: String,
    payload: String
): Int = api.submitBuyerFeedback(token, JSONObject(payload))
