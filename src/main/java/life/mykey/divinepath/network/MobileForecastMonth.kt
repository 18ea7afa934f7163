package life.mykey.divinepath.network

/**
 * Holds a year and month with their number, personal year and list of forecast days.
 */
data class MobileForecastMonth(
    val year: Int,
    val month: Int,
    val number: Int,
    val personalYear: Int,
    val days: List<MobileForecastDay>
)
