/*
 * Lists the three languages, matching the French, English and Spanish texts passed to pick.
 */
package life.mykey.divinepath.domain

enum class AppLanguage { FR, EN, ES }
