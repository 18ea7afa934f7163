/*
 * Keeps home-screen settings in a private SharedPreferences file: interface language, assistant
 * voice per member, and a once-a-day mood check-in with a running total. On API 33 and later,
 * language lives in the system per-app locale through LocaleManager, and the preference key serves
 * only as a migration source. Older versions keep the language in preferences. Moods are tied to
 * the local calendar date, so a new day hides yesterday's mood without erasing it.
 */
package life.mykey.divinepath.domain

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.LocaleList
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Persistance locale de l'engagement de l'accueil :
 * langue de l'interface, voix préférée par membre et check-in émotionnel du jour.
 */
class HomeEngagementStore(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("mykey_home_engagement", Context.MODE_PRIVATE)

    /**
     * Locale.US keeps the digits ASCII, so keys stored earlier still compare equal whatever the
     * device locale.
     */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

    fun language(): AppLanguage {
        val stored = prefs.getString("language", null)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = context.getSystemService(LocaleManager::class.java)
            val appLocales = manager.applicationLocales
            if (!appLocales.isEmpty) {
                appLocales[0].language.uppercase()
            } else if (stored != null) {
                // Migration : sélection locale d'une installation pré-API 33.
                manager.applicationLocales = LocaleList.forLanguageTags(stored.lowercase())
                // Removing the key once it is copied into the system makes this migration run at
                // most once.
                prefs.edit().remove("language").apply()
                stored
            } else {
                context.resources.configuration.locales[0].language.uppercase()
            }
        } else {
            stored ?: context.resources.configuration.locales[0].language.uppercase()
        }
        // Codes that match no enum name, such as a device language outside FR, EN and ES, fall
        // back to FR.
        return AppLanguage.entries.firstOrNull { it.name == code } ?: AppLanguage.FR
    }

    fun setLanguage(language: AppLanguage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Drops any leftover pre-33 value so language() cannot later migrate it over this
            // choice.
            prefs.edit().remove("language").apply()
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(language.name.lowercase())
        } else {
            prefs.edit().putString("language", language.name).apply()
        }
    }

    fun assistantVoice(memberId: String?): AssistantVoice =
        AssistantVoice.fromPreference(prefs.getString("voice_$memberId", null))

    fun setAssistantVoice(memberId: String, voice: AssistantVoice) {
        prefs.edit().putString("voice_$memberId", voice.preferenceKey).apply()
    }

    fun moodForToday(): CheckInMood? {
        if (prefs.getString("mood_date", "") != todayKey()) return null
        val value = prefs.getString("mood_value", null) ?: return null
        // A stored name that no longer exists in CheckInMood gives null instead of throwing.
        return runCatching { CheckInMood.valueOf(value) }.getOrNull()
    }

    /** Enregistre le mood du jour et retourne le compteur de check-ins total. */
    fun recordMood(mood: CheckInMood): Int {
        val today = todayKey()
        var count = checkInCount()
        // Only the first record of a day increments the total; later records the same day just
        // replace the mood. With a count of 3, two records today both return 4.
        if (prefs.getString("mood_date", "") != today) count += 1
        prefs.edit()
            .putString("mood_date", today)
            .putString("mood_value", mood.name)
            .putInt("check_in_count", count)
            .apply()
        return count
    }

    fun checkInCount(): Int = prefs.getInt("check_in_count", 0)
}
