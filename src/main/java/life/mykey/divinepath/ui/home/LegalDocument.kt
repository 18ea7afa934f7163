/*
 * Lists the legal documents, each with a slug and French, English and Spanish titles, and builds
 * each document's web address from slug and language.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.domain.AppLanguage

enum class LegalDocument(val slug: String, val fr: String, val en: String, val es: String) {
    Terms("terms", "Conditions d’utilisation et de vente", "Terms of use and sale", "Condiciones de uso y venta"),
    Privacy("privacy", "Politique de confidentialité", "Privacy policy", "Política de privacidad"),
    Ai("ai", "Numérologie et limites de l’IA", "Numerology and the limits of AI", "Numerología y límites de la IA");

    fun url(language: AppLanguage): String {
        // The lowercased enum constant name becomes the lang parameter and the slug fills doc, so
        // Privacy gives doc=privacy.
        val query = language.name.lowercase()
        return "https://www.legal-docs.example/app-legal/?doc=$slug&lang=$query"
    }
}
