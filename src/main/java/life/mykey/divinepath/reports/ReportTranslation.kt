/*
 * Translates report reading text between app languages, preferring curated French sentence
 * translations over on-device ML Kit translation. The reportLanguage function infers a report's
 * language from its known title. The translateReadingText function first tries reviewedPhrase on
 * the whole text. Failing that, it runs a translator on a two-thread IO pool and translates each
 * blank-line paragraph, again preferring curated text per paragraph.
 */
package life.mykey.divinepath.reports

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage

/**
 * Only exact title matches count; a title with other casing or extra spaces yields fallback.
 */
fun reportLanguage(title: String, fallback: AppLanguage): AppLanguage = when (title) {
    "Your numerology preview", "Your complete report" -> AppLanguage.EN
    "Ton aperçu numérologique", "Ton rapport complet" -> AppLanguage.FR
    "Tu vista previa numerológica", "Tu informe completo" -> AppLanguage.ES
    "Tes prévisions personnelles" -> AppLanguage.FR
    "Your personal forecasts" -> AppLanguage.EN
    "Tus previsiones personales" -> AppLanguage.ES
    else -> fallback
}

suspend fun translateReadingText(text: String, from: AppLanguage, to: AppLanguage): String {
    if (from == to || text.isBlank()) return text
    // A full curated match returns before any translator is created or model downloaded.
    reviewedPhrase(text, from, to)?.let { return it }
    return withContext(readingWorkers) {
        // Language codes are the enum names lowercased, so FR becomes "fr".
        val translator = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(from.name.lowercase(Locale.ROOT))
                .setTargetLanguage(to.name.lowercase(Locale.ROOT))
                .build()
        )
        // The use block closes the translator when translation ends or throws.
        translator.use {
            // Blocks this worker thread until the model is present; a failed download throws out
            // of the function.
            Tasks.await(translator.downloadModelIfNeeded(DownloadConditions.Builder().build()))
            // Paragraphs are translated one at a time, with cancellation checked before each, and
            // rejoined with the same blank-line separator.
            text.split("\n\n").joinToString("\n\n") { segment ->
                ensureActive()
                if (segment.isBlank()) segment else reviewedPhrase(segment, from, to) ?: Tasks.await(translator.translate(segment))
            }
        }
    }
}

/**
 * Caps concurrent blocking translations at two IO threads.
 */
private val readingWorkers = Dispatchers.IO.limitedParallelism(2)

// Uses the curated translations only when every sentence of the French text has one; blank-line
// paragraph breaks are kept.
fun reviewedPhrase(text: String, from: AppLanguage, to: AppLanguage): String? {
    // Only French sources have curated entries.
    if (from != AppLanguage.FR || to == from) return null
    return text.split("\n\n").map { paragraph ->
        paragraph.split(sentenceBoundary).map { sentence ->
            val translations = editorialPhrases[sentence] ?: return null
            // Any target other than EN receives the Spanish text.
            if (to == AppLanguage.EN) translations.first else translations.second
        }.joinToString(" ")
    }.joinToString("\n\n")
}

/**
 * Splits after ., ! or ? when whitespace and an uppercase letter follow, keeping punctuation with
 * its sentence.
 */
private val sentenceBoundary = Regex("(?<=[.!?])\\s+(?=\\p{Lu})")

/**
 * Keys must match exactly, including typographic apostrophes; the tu and vous wordings of the
 * route sentence share one translation pair.
 */
private val editorialPhrases = mapOf(
    "Sur ton trajet habituel, prends un autre chemin et remarque ce qui éveille ta curiosité." to ("On a familiar trip, take a different route and notice what sparks your curiosity." to "En uno de tus recorridos habituales, toma otra ruta y fíjate en lo que despierta tu curiosidad."),
    "Dans vos déplacements habituels, choisissez un autre itinéraire et remarquez ce qui éveille votre curiosité." to ("On a familiar trip, take a different route and notice what sparks your curiosity." to "En uno de tus recorridos habituales, toma otra ruta y fíjate en lo que despierta tu curiosidad."),
    "Change un détail de ta routine et remarque ce que ça t’apporte." to ("Change one small part of your routine and see what it brings you." to "Cambia un detalle de tu rutina y observa qué te aporta."),
    "Qu’aimerais-tu garder de cette expérience demain ?" to ("What would you like to carry into tomorrow?" to "¿Qué te gustaría conservar de esta experiencia mañana?"),
    "Si ton projet créatif tournait en rond, tu pourrais changer de matière avec les fournitures déjà disponibles." to ("If your creative project feels stuck, try working with a different material you already have on hand." to "Si sientes que tu proyecto creativo no avanza, prueba con otro material que ya tengas a mano."),
    "Un essai sur une chute de papier permettrait d’explorer une direction nouvelle sans abandonner ton objectif." to ("You could try out a new idea on a scrap of paper without losing sight of your goal." to "Puedes probar una idea nueva en un recorte de papel sin perder de vista tu objetivo.")
)
