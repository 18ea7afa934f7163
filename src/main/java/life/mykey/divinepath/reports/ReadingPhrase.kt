/*
 * Pairs a reading text with its source and target languages.
 */
package life.mykey.divinepath.reports

import life.mykey.divinepath.domain.AppLanguage

data class ReadingPhrase(val from: AppLanguage, val to: AppLanguage, val text: String)
