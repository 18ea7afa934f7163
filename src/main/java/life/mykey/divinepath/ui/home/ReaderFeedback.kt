/*
 * Two composables for reader testimonials. ReaderFeedback fetches a feedback status for one
 * request and document, then, if that status is eligible, shows a review form. Pressing send
 * freezes the form into a JSON string in `payload`, which a LaunchedEffect posts before it clears
 * the fields. OfferStoryCard lists bundled stories from a raw JSON resource and tries to fetch
 * remote ones, falling back to the bundled list after 800 ms or on error. It reports an exposure
 * once the card is at least half visible and the response carried an exposure id.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import life.mykey.divinepath.R
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.BuyerFeedbackStatus
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.OfferStories
import life.mykey.divinepath.network.OfferStory
import life.mykey.divinepath.network.ReaderExperienceApi

import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws nothing until a status has loaded and is eligible; apart from that, only a reload button
 * can appear, and only after a failed fetch.
 */
@Composable
internal fun ReaderFeedback(
    api: ReaderExperienceApi, token: String, requestId: String, document: String,
    language: AppLanguage, onCredit: () -> Unit,
) {
    // Keyed on token, request and document, so changing any of them resets the status to null and
    // hides the form until the new fetch returns.
    var status by remember(token, requestId, document) { mutableStateOf<BuyerFeedbackStatus?>(null) }
    // Counts reload presses; because it is a key of the effect below, each increment reruns the
    // fetch.
    var retries by remember { mutableIntStateOf(0) }
    var reloadOffered by remember { mutableStateOf(false) }
    LaunchedEffect(token, requestId, document, retries) {
        // Cleared at the start of every run so the reload button disappears while the fetch is in
        // flight.
        reloadOffered = false
        try {
            status = withContext(Dispatchers.IO) { fetchBuyerFeedbackStatus(api, token, requestId, document) }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the effect on a key change does not count as a failure
            // and bring up the reload button.
            throw error
        } catch (error: Exception) {
            val code = (error as? MobileApiException)?.status
            // 401, 403 and 404 hide the reload button; any other error shows it, including non-API
            // exceptions, where `code` is null and null is not in the list.
            reloadOffered = code !in listOf(401, 403, 404)
        }
    }
    if (reloadOffered) {
        TextButton(onClick = { retries++ }) {
            Text(pick(language, "Recharger la section des avis", "Reload feedback section",
                "Volver a cargar la sección de opiniones"))
        }
    }
    // While the status is null or not eligible, composition stops here, so the form state below is
    // never created.
    val current = status ?: return
    if (!current.eligible) return

    var open by rememberSaveable { mutableStateOf(false) }
    var comment by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var place by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    // A non-null payload is a built submission waiting to be sent or resent; while it is set, the
    // inputs stay disabled.
    var payload by rememberSaveable { mutableStateOf<String?>(null) }
    // Resending bumps this key, so the effect reruns with the same body and the same submissionId.
    var sendAttempts by remember { mutableIntStateOf(0) }
    var credited by rememberSaveable { mutableStateOf<Int?>(null) }
    var sending by remember { mutableStateOf(false) }
    var retryAvailable by remember { mutableStateOf(false) }
    LaunchedEffect(payload, sendAttempts) {
        val body = payload ?: return@LaunchedEffect
        sending = true
        retryAvailable = false
        try {
            // Any returned value, zero included, makes `credited` non-null, which swaps the form
            // for the thank-you text.
            credited = withContext(Dispatchers.IO) { sendBuyerFeedback(api, token, body) }
            payload = null
            comment = ""
            name = ""
            place = ""
            consent = false
            // The callback fires only for a positive credit; null or 0 skips it.
            if ((credited ?: 0) > 0) onCredit()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            retryAvailable = true
            val code = (error as? MobileApiException)?.status
            // For 400, 403 or 409 the payload is dropped, so the inputs unlock and the next press
            // builds a fresh body with a new submissionId. Other errors keep it, and the next
            // press resends the identical body.
            if (code == 400 || code == 403 || code == 409) payload = null
        } finally {
            sending = false
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copied to a local val so the delegated property can be smart-cast to non-null.
            val granted = credited
            if (granted != null) {
                Text(pick(language, "Merci pour ton avis.", "Thank you for your feedback.",
                    "Gracias por tu opinión."))
                // The minutes message appears only when the granted value is exactly 300; any
                // other positive value gets just the thanks.
                if (granted == 300) Text(pick(language, "Tes cinq minutes de voix ont été ajoutées.",
                    "Your five voice minutes have been added.",
                    "Se añadieron tus cinco minutos de voz."))
            } else {
                Text(pick(language, "Ton expérience de lecture", "Your reading experience",
                    "Tu experiencia de lectura"), style = MaterialTheme.typography.titleMedium)
                // Shown only when the flag is explicitly false, not when it is true or the status
                // is missing.
                if (status?.bonusAlreadyGranted == false) Text(pick(language,
                    "Ton premier avis dans l’app ajoute cinq minutes de voix à ton compte. Tous les points de vue sont les bienvenus, même en privé.",
                    "Your first review in the app adds five voice minutes to your account. All opinions are welcome, including private feedback.",
                    "Tu primera opinión en la app añade cinco minutos de voz a tu cuenta. Agradecemos todos los puntos de vista, incluso en privado."))
                if (!open) TextButton({ open = true }) {
                    Text(pick(language, "Écrire un avis", "Write a review", "Escribir una opinión"))
                } else {
                    // An edit that would exceed 3000 characters is rejected whole, so a longer
                    // paste leaves the old text rather than a truncated one.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { if (it.length <= 3000) comment = it },
                        label = { Text(pick(language, "Ton avis", "Your review", "Tu opinión")) },
                        enabled = !sending && payload == null, modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(consent, { consent = it }, enabled = !sending && payload == null)
                        Text(pick(language,
                            "J’autorise MY-KEY à publier cet avis sur son site et dans l’app, en entier, en extrait ou en traduction fidèle, avec la signature ci-dessous.",
                            "I allow MY-KEY to publish this review on its website and in the app, in full, as an excerpt or in faithful translation, with the signature below.",
                            "Autorizo a MY-KEY a publicar esta opinión en su web y en la app, completa, en fragmentos o en traducción fiel, con la firma indicada."))
                    }
                    // Name and place stay in state when consent is unchecked, but the payload
                    // sends them as empty strings in that case.
                    if (consent) {
                        OutlinedTextField(
                            name,
                            { if (it.length <= 80) name = it },
                            label = { Text(pick(language, "Nom public ou pseudonyme",
                                "Public name or nickname", "Nombre público o seudónimo")) },
                            enabled = !sending && payload == null, singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            place,
                            { if (it.length <= 100) place = it },
                            label = { Text(pick(language, "Lieu (facultatif)",
                                "Location (optional)", "Lugar (opcional)")) },
                            enabled = !sending && payload == null, singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (retryAvailable) Text(pick(language, "Envoi non confirmé. Tu peux réessayer.",
                        "Submission unconfirmed. You can retry.", "Envío sin confirmar. Puedes volver a intentarlo."))
                    Button(
                        {
                            // `requestId` must parse as a Long here, or building the payload
                            // throws.
                            if (payload == null) {
                                payload = JSONObject()
                                    .put("submissionId", UUID.randomUUID().toString())
                                    .put("requestId", requestId.toLong())
                                    .put("document", document)
                                    .put("locale", language.name.lowercase(Locale.ROOT))
                                    .put("comment", comment.trim())
                                    .put("publicConsent", consent)
                                    .put("publicName", if (consent) name.trim() else "")
                                    .put("location", if (consent) place.trim() else "")
                                    .toString()
                            } else sendAttempts++
                        },
                        enabled = !sending && comment.isNotBlank() && (!consent || name.isNotBlank()),
                    ) { Text(pick(language, "Envoyer mon avis", "Send my review", "Enviar mi opinión")) }
                }
            }
        }
    }
}

/**
 * Shows one testimonial for `offer` and lets the reader step through the others.
 */
@Composable
internal fun OfferStoryCard(
    api: ReaderExperienceApi, token: String?, requestId: String?, offer: String,
    language: AppLanguage, onExposure: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keeps the entries whose "offer" matches and reads the text from the key equal to the
    // lowercased language enum name; getString throws if that key is missing.
    val bundled = remember(context.resources, offer, language) {
        context.resources.openRawResource(R.raw.approved_offer_stories).bufferedReader().use {
            JSONArray(it.readText())
        }.let { entries ->
            buildList<OfferStory> {
                repeat(entries.length()) { index ->
                    val item = entries.getJSONObject(index)
                    if (item.getString("offer") == offer) add(OfferStory(item.getString("id"),
                        item.getString(language.name.lowercase(Locale.ROOT)), item.getString("signature")))
                }
            }
        }
    }
    var remote by remember(token, requestId, offer, language) { mutableStateOf<OfferStories?>(null) }
    // Starts true when there is no token or request id, since no remote fetch will run, so the
    // bundled stories appear at once.
    var localEligible by remember(token, requestId, offer, language) {
        mutableStateOf(token == null || requestId == null || requestId.isBlank())
    }
    LaunchedEffect(token, requestId, offer, language) {
        delay(800)
        // After 800 ms the bundled stories may show even if the fetch is still pending; remote
        // stories replace them when they arrive.
        localEligible = true
    }
    LaunchedEffect(token, requestId, offer, language) {
        // Signals an empty exposure each time the keys change, before any fetch.
        onExposure("")
        if (token == null || requestId == null || requestId.isBlank()) return@LaunchedEffect
        try { remote = withContext(Dispatchers.IO) {
            fetchOfferStories(api, token, requestId, offer, language)
        } } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { localEligible = true }
    }
    val response = remote
    // Remote stories win even when that list is empty; otherwise the bundled ones are used once
    // eligible; otherwise nothing is drawn yet.
    val stories = response?.stories ?: if (localEligible) bundled else return
    var selectedStoryId by rememberSaveable(requestId, offer, language) { mutableStateOf<String?>(null) }
    // An id that no longer exists in the list falls back to the first story, and the effect below
    // saves that choice.
    val story = stories.firstOrNull { it.id == selectedStoryId } ?: stories.firstOrNull()
    LaunchedEffect(story?.id) { selectedStoryId = story?.id }
    // Blank when there is no remote response, which turns off exposure recording below.
    val exposureId = response?.exposureId.orEmpty()
    var visible by remember(offer, language) { mutableStateOf(false) }
    val currentOnExposure = rememberUpdatedState(onExposure)
    // Visible once the card has width and at least half of its height is on screen.
    val visibilityModifier = Modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // Window bounds are clipped to the window, so a 200 px card with 90 px on screen gives 90
        // < 100 and counts as not visible.
        visible = bounds.width > 0f && bounds.height >= coordinates.size.height * 0.5f
    }
    // Tries twice with a 1 s wait after each failure; a success reports the id through the latest
    // callback and stops. If both attempts fail, nothing is reported.
    LaunchedEffect(token, exposureId, story?.id, visible) {
        if (!visible || token == null || exposureId.isBlank()) return@LaunchedEffect
        repeat(2) { attempt ->
            try {
                withContext(Dispatchers.IO) {
                    recordExposure(api, token, exposureId, story)
                }
                currentOnExposure.value(exposureId)
                return@LaunchedEffect
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                delay(1_000)
            }
        }
    }
    // When the remote variant is "stories" and there is no story, nothing is drawn; any other
    // empty case keeps a 1 dp spacer carrying the visibility modifier, so an exposure can still be
    // recorded.
    if (story == null && response?.variant == "stories") return
    if (story == null) { Spacer(visibilityModifier.fillMaxWidth().height(1.dp)); return }
    Card(visibilityModifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offers whose name starts with "voice" get the voice-conversation heading.
            Text(if (offer.startsWith("voice")) pick(language, "Leur expérience de la conversation vocale",
                "Their experience with voice conversations", "Su experiencia con las conversaciones por voz")
            else pick(language, "Témoignage", "Reader experience", "Testimonio"),
                style = MaterialTheme.typography.titleMedium)
            Text(story.text, style = MaterialTheme.typography.bodyLarge)
            Text(story.signature, style = MaterialTheme.typography.labelLarge)
            if (stories.size > 1) TextButton({
                // Wraps around: with three stories, pressing on the third (index 2) goes to (2 +
                // 1) % 3 = 0.
                selectedStoryId = stories[(stories.indexOf(story) + 1) % stories.size].id
            }) {
                Text(pick(language, "Lire un autre avis", "Read another review", "Leer otra opinión"))
            }
        }
    }
}
