/*
 * Turns a JSON response into an ActionWeek and rejects any response whose parts disagree with each
 * other. parseActionWeek checks the request id first. It then checks the seven days and validates
 * the optional weeklyKey against those days. Next it filters today's guidance and the forecast
 * date, and finally maps previousKeys through keyWeek. A failed require throws
 * IllegalArgumentException, and a missing required field throws JSONException from the org.json
 * getters.
 */
package life.mykey.divinepath.network

import org.json.JSONObject

/**
 * Shared by weeklyKey and every previousKeys entry.
 */
private fun JSONObject.keyWeek() = KeyWeek(
    start = getString("weekStart"),
    end = getString("weekEnd"),
    count = getInt("completedCount"),
)

internal fun parseActionWeek(json: JSONObject, requestId: String, date: String): ActionWeek {
    // Rejects a response that belongs to some other request.
    require(json.getString("requestId") == requestId)
    val daysJson = json.getJSONArray("days")
    require(daysJson.length() == 7)
    val days = (0 until daysJson.length()).map { index ->
        daysJson.getJSONObject(index).let { day ->
            MemberActionDay(
                date = day.getString("date"), done = day.getBoolean("done"),
                number = day.optInt("number"), source = day.optString("source"),
                action = day.optString("action"), reading = day.optString("reading"),
                personalDay = day.optInt("personalDay").takeIf { it in 1..9 },
                reportReading = day.opt("reportReading").let { it as? String }?.takeIf { it.isNotBlank() },
            )
        }
    }
    require(days.first().date == json.getString("weekStart"))
    require(days.any { it.date == date })
    // Dates compare as strings, so this requires strictly ascending, same-format, zero-padded
    // dates with no duplicates.
    require(days.zipWithNext().all { (earlier, later) -> earlier.date < later.date })
    val key = json.optJSONObject("weeklyKey")?.let { keyJson ->
        val week = keyJson.keyWeek()
        val unlocked = keyJson.getBoolean("unlocked")
        require(week.start == days.first().date && week.end == days.last().date)
        // The key's count must equal the number of done days.
        require(week.count == days.count(MemberActionDay::done))
        // For example, a count of 3 must arrive with unlocked true, and a count of 2 with unlocked
        // false.
        require(keyJson.getInt("threshold") == 3 && unlocked == (week.count >= 3))
        val backendActions = keyJson.getJSONArray("actions").let { actions ->
            (0 until actions.length()).map { index ->
                val item = actions.getJSONObject(index)
                // These pairs are kept as a list, but duplicate dates collapse under toMap in the
                // unlocked check.
                item.getString("date") to item.getString("action")
            }
        }
        // An unlocked key must list exactly the completed days' actions
        if (unlocked) require(backendActions.toMap() == days.filter(MemberActionDay::done).associate { it.date to it.action })
        WeeklyKey(
            week = week,
            unlocked = unlocked,
            actions = backendActions,
            connection = keyJson.getString("connection"),
            question = keyJson.getString("question"),
        )
    }
    val previousKeys = json.optJSONArray("previousKeys")
    // optInt gives 0 when the field is absent, and 0 falls outside 1..9, so it becomes null.
    val personalDay = json.optInt("personalDay").takeIf { it in 1..9 }
    // Guidance for another date, or with a bad source or number, becomes null rather than failing
    // the parse.
    val guidance = json.optJSONObject("todayGuidance")?.let { todayGuidance ->
        if (todayGuidance.optString("date") == date &&
            todayGuidance.optString("source") in setOf("personal", "universal") &&
            todayGuidance.optInt("number") in 1..9
        ) HomeGuidance(
            number = todayGuidance.getInt("number"),
            source = todayGuidance.getString("source"),
            reading = todayGuidance.optString("reading"),
        ) else null
    }
    // A non-string or malformed value becomes null; the regex checks shape only, not whether the
    // date exists.
    val forecastStartDate = (json.opt("forecastStartDate") as? String)
        ?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
    val previousKeySummaries = previousKeys?.let { keys ->
        (0 until keys.length()).map { index -> keys.getJSONObject(index).keyWeek() }
    }
    // An absent previousKeys array yields an empty archive.
    return ActionWeek(days, key, previousKeySummaries ?: emptyList(), personalDay, guidance, forecastStartDate)
}
