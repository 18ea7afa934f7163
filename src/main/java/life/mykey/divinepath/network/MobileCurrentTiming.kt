/*
 * Immutable value holding a date, personal year, month and day numbers, and a theme.
 */
package life.mykey.divinepath.network

data class MobileCurrentTiming(
    val date: String,
    val personalYear: Int,
    val personalMonth: Int,
    val personalDay: Int,
    val theme: String
)
