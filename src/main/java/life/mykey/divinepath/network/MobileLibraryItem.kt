package life.mykey.divinepath.network

/**
 * Describes a library entry through six strings, from id to updatedAt, none nullable.
 */
data class MobileLibraryItem(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String,
    val status: String,
    val updatedAt: String
)
