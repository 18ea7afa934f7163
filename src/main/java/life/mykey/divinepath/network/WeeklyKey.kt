package life.mykey.divinepath.network

/** One week's key card. */
data class WeeklyKey(
    val week: KeyWeek,
    val unlocked: Boolean,
    val actions: List<Pair<String, String>>,
    val connection: String,
    val question: String
)
