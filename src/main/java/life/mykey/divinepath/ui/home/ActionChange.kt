package life.mykey.divinepath.ui.home

/**
 * A pending tick or untick of the day's action: done flag, the day's number and its source
 * ("personal" or "universal"), sent along with the next week load.
 */
data class ActionChange(
    val done: Boolean,
    val number: Int,
    val source: String,
)
