/*
 * Groups a document's id, title, optional download URL, sections and daily forecast months.
 */
package life.mykey.divinepath.network

data class MobileDocument(
    val id: String,
    val title: String,
    val downloadUrl: String?,
    val sections: List<MobileDocumentSection>,
    val daily: List<MobileForecastMonth>
)
