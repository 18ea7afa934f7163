package life.mykey.divinepath.voice

import android.media.AudioAttributes
import org.json.JSONObject

/** Playback attributes for realtime speech on Android's media stream. */
internal fun voicePlaybackAttributes(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

internal fun mentionsLaunchList(event: JSONObject): Boolean {
    if (event.optString("type") != "response.output_audio_transcript.done" &&
        event.optString("type") != "response.audio_transcript.done") return false
    // Curly apostrophes are made straight so the French phrase still matches.
    val transcript = event.optString("transcript").replace('’', '\'')
    return listOf(
        "liste de lancement d'Élévation",
        "Elevation launch list",
        "lista de lanzamiento de Elevación",
    ).any { transcript.contains(it, ignoreCase = true) }
}
