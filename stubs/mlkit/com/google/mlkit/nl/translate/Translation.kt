// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate), which no registry here serves.
// Only the members reports/ReportTranslation.kt calls. No translation model can be had here, so the model
// download fails and nothing is translated; the app's curated phrases still translate without it.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator : Closeable {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(text: String): Task<String>
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        private fun unavailable() = IllegalStateException(
            "No translation model for ${options.sourceLanguage} -> ${options.targetLanguage} can be downloaded here"
        )
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(unavailable())
        override fun translate(text: String): Task<String> = Tasks.forException(unavailable())
        override fun close() {}
    }
}
