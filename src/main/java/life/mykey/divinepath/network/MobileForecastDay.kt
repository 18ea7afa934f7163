package life.mykey.divinepath.network

/**
 * One forecast day: a date string, an integer number and a theme.
 */
data class MobileForecastDay(
    val date: String,
    val number: Int,
    val theme: String
)
