package life.mykey.divinepath.domain

/**
 * The function form of AppLanguage.pick: French, English, then Spanish. Kept in its own file, whose
 * class differs from the extension's, since both compile to the same JVM signature.
 */
fun pick(language: AppLanguage, fr: String, en: String, es: String): String = language.pick(fr, en, es)
