/*
 * Holds the number, source and reading of today's guidance.
 */
package life.mykey.divinepath.network

data class HomeGuidance(
    val number: Int, val source: String, val reading: String,
)
