/*
 * Sales page content; each section is a pair of strings.
 */
package life.mykey.divinepath.ui.home

internal data class SalesPage(
    val product: String,
    val title: String,
    val introduction: String,
    val sections: List<Pair<String, String>>,
    val terms: String
)
