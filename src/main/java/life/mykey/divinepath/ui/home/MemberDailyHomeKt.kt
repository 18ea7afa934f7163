package life.mykey.divinepath.ui.home

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Splits after end punctuation and whitespace, unless a closing quote follows; any line break also
 * splits.
 */
private val sentenceBoundary =
    Regex("(?<=[.!?…])\\s+(?![»”’])|[\\r\\n]+")

// Formats a "yyyy-MM-dd" key for display, using the full date style unless a pattern is given.
fun dateLabel(
    key: String,
    locale: Locale,
    pattern: String? = null,
): String {
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key) ?: return key
    val format =
        if (pattern == null) {
            DateFormat.getDateInstance(DateFormat.FULL, locale)
        } else {
            SimpleDateFormat(pattern, locale)
        }
    return format.format(date)
}

private fun String.sentences(): List<String> =
    trim()
        .split(sentenceBoundary)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

private fun String.isQuestion(): Boolean =
    contains('?') || contains('¿')

fun actionInstruction(
    action: String,
    fallback: String,
): String =
    action.sentences()
        .filterNot { it.isQuestion() }
        .joinToString(" ")
        .ifBlank { fallback }

/**
 * Lowercases and collapses non-letter, non-digit runs, so "Breathe, slowly!" and "breathe slowly"
 * share a key.
 */
private fun String.dailyGuidancePassagesKey(): String =
    lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

// Picks sentences from the report (or the reading, if the report gives none) that do not repeat
// the preview or the action; at most one question is allowed, and only if the preview has none.
fun dailyGuidancePassages(
    report: String?,
    reading: String,
    action: String,
    preview: String,
): List<String> {
    val actionKeys =
        (preview.sentences() + action.sentences())
            .map { it.dailyGuidancePassagesKey() }
            .toSet()
    // Only '?' in the preview is checked here; '¿' is not.
    val questionAllowance = if (preview.contains('?')) 0 else 1

    fun dailyPassages(text: String): List<String> {
        // Each pass starts from a fresh copy, so the reading fallback is not blocked by keys kept
        // from the report.
        val usedKeys = actionKeys.toMutableSet()
        var remainingQuestionAllowance = questionAllowance
        return text.sentences().filter { sentence ->
            val key = sentence.dailyGuidancePassagesKey()
            val questionCount = sentence.count { it == '?' }
            val keep =
                key.isNotBlank() &&
                    key !in usedKeys &&
                    questionCount <= remainingQuestionAllowance
            if (keep) {
                usedKeys += key
                remainingQuestionAllowance -= questionCount
            }
            keep
        }
    }

    // Falls back to the reading only when the report keeps no sentence.
    return dailyPassages(report ?: "").ifEmpty {
        dailyPassages(reading)
    }
}
