package life.mykey.divinepath.ui.home

/** Voice phases, each with the title and hint shown to the user. */
enum class VoiceState(val title: String, val hint: String) {
    /**
     * Titles and hints are fixed French strings with no per-AppLanguage variant, unlike
     * LegalDocument.
     */
    Ready("Prêt à t’écouter", "Appuie pour commencer"),
    Connecting("Je me connecte", "Quelques secondes"),
    Listening("Je t’écoute", "Parle naturellement"),
    Thinking("Je relie les éléments", "Ton profil et le moment présent"),
    Speaking("Je suis avec toi", "Écoute ta réponse personnalisée"),
    Error("Connexion interrompue", "Tu peux réessayer sans double débit")
}
