package life.mykey.divinepath.domain

fun AppLanguage.pick(fr: String, en: String, es: String): String = when (this) {
    AppLanguage.FR -> fr
    AppLanguage.EN -> en
    AppLanguage.ES -> es
}

/** Réduit un nombre à un chiffre de 1 à 9 par sommes successives de ses chiffres. */
fun reduceNumerology(value: Int): Int {
    // Zero and negatives become 1, so the result is always 1–9; e.g. 38 → 11 → 2.
    var number = value.coerceAtLeast(1)
    while (number > 9) {
        number = number.toString().fold(0) { acc, digit -> acc + (digit - '0') }
    }
    return number
}

fun previewCycle(dayOfMonth: Int): DailyCycle = DailyCycle(
    9,
    reduceNumerology(dayOfMonth + 9),
)
