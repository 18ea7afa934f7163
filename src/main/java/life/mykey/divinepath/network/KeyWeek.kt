/*
 * Holds a week's start, end and completed-day count.
 */
package life.mykey.divinepath.network

data class KeyWeek(
    val start: String, val end: String, val count: Int,
)
