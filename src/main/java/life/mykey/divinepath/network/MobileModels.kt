package life.mykey.divinepath.network

private val datedForecastId =
    Regex("""annual_(?:year_([0-9]{4})|month_([0-9]{4}_(?:0[1-9]|1[0-2])))""")

// Dated forecast sections keep the slots they occupy, but are reordered
// chronologically among themselves; all other sections stay in place.
fun MobileDocument.chronologicalForecastSections(): List<MobileDocumentSection> {
    val result = sections.toMutableList()
    val dated = sections.indices.mapNotNull { index ->
        datedForecastId.matchEntire(sections[index].id)
            ?.let { index to (it.groupValues[1].ifEmpty { it.groupValues[2] }) }
    }
    // The keys compare correctly as strings. For example, "2024" sorts before "2024_01", which
    // sorts before "2024_12".
    val ordered = dated.sortedBy { it.second }

    dated.forEachIndexed { chronologicalPosition, forecast ->
        result[forecast.first] = sections[ordered[chronologicalPosition].first]
    }
    return result
}
