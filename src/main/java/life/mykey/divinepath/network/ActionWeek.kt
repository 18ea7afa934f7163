/*
 * Groups a parsed week's days with an optional key, archive, personal day, guidance and forecast
 * start.
 */
package life.mykey.divinepath.network

data class ActionWeek(
    val days: List<MemberActionDay>, val key: WeeklyKey? = null,
    val archive: List<KeyWeek> = emptyList(),
    val personalDay: Int? = null, val guidance: HomeGuidance? = null,
    val forecastStartDate: String? = null,
)
