/*
 * Holds one dated member action record; personalDay and reportReading default to null when not
 * supplied.
 */
package life.mykey.divinepath.network

data class MemberActionDay(
    val date: String,
    val done: Boolean,
    val number: Int,
    val source: String,
    val action: String,
    val reading: String,
    val personalDay: Int? = null,
    val reportReading: String? = null,
)
