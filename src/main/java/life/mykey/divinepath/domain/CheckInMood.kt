/*
 * Enumerates five check-in moods; their declaration order fixes each ordinal.
 */
package life.mykey.divinepath.domain

enum class CheckInMood {
    CALM,
    MOTIVATED,
    QUESTIONING,
    PRESSURED,
    TIRED
}
