package life.mykey.divinepath.domain

enum class AssistantVoice(val apiName: String, val preferenceKey: String) {
    FEMININE(apiName = "marin", preferenceKey = "marin"),
    /**
     * The stored preference key differs from the API voice name here, so lookup accepts either
     * one.
     */
    MASCULINE(apiName = "ash", preferenceKey = "cedar");

    companion object {
        // Falls back to the feminine voice when nothing matches
        fun fromPreference(value: String?): AssistantVoice =
            entries.firstOrNull { it.preferenceKey == value || it.apiName == value }
                ?: FEMININE
    }
}
