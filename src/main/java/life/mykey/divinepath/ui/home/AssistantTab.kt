/*
 * Runs the voice conversation and the text assistant from state owned by the caller. A voice start
 * checks the microphone permission, then reserves a session on IO, retrying once after a 401 with
 * renewed tokens. It then publishes those tokens and hands the session to a listener and a
 * realtime client. If the client cannot start, the reservation is cancelled and usage is re-read.
 * Text turns, history clearing and the history dialog each go through their own helpers, which
 * share the message, error and conversation states.
 */
package life.mykey.divinepath.ui.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.AssistantVoice
import life.mykey.divinepath.domain.HomeEngagementStore
import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileChatMessage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.ui.theme.TealDeep
import life.mykey.divinepath.voice.RealtimeVoiceClient

/**
 * Tab 2: the voice conversation and the text assistant, with the voice allowance.
 */
@Composable
internal fun AssistantTab(
    language: MutableState<AppLanguage>,
    member: MobileMember,
    tokens: MobileTokens,
    mobileApi: SecureMobileApiClient,
    sessionStore: MobileSessionStore,
    engagement: HomeEngagementStore,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    assistantMessages: MutableState<List<MobileChatMessage>>,
    assistantError: MutableState<String>,
    assistantRemaining: MutableIntState,
    assistantBusy: MutableState<Boolean>,
    conversationId: MutableState<String>,
    voiceClient: MutableState<RealtimeVoiceClient?>,
    voiceBusy: MutableState<Boolean>,
    voiceState: MutableState<VoiceState>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    voiceError: MutableState<String?>,
    voiceElapsed: MutableIntState,
    voiceRemaining: MutableIntState,
    outputLevel: MutableState<Float>,
    voiceLaunchListMentioned: MutableState<Boolean>,
    pricingCatalog: PricingCatalog,
    refreshVoice: () -> Unit,
) {
    // Captured by startVoice to create the realtime client.
    val context = LocalContext.current
    // The voice start and the text actions all launch in this scope.
    val scope = rememberCoroutineScope()
    // Opens the launch-list and waitlist links.
    val uriHandler = LocalUriHandler.current
    // A snapshot for this composition; callbacks that run later read language.value instead.
    val lang = language.value
    // Keyed on member.id, so switching members reloads that member's saved voice.
    var voice by remember(member.id) { mutableStateOf(engagement.assistantVoice(member.id)) }
    // Saveable, so an unsent question survives activity recreation.
    var input by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the dialog closes after recreation.
    var historyOpen by remember { mutableStateOf(false) }

    // Reserves a session with the server (renewing an expired access token once), then connects
    // the realtime client; a reservation that cannot start is cancelled so nothing is billed.
    fun startVoice() {
        // Busy disables the voice chips and swaps the talk button for End before any network call.
        voiceBusy.value = true
        // A message left over from a previous start is cleared.
        voiceError.value = null
        voiceLaunchListMentioned.value = false
        // The state shows Connecting while the reservation and client start are still pending.
        voiceState.value = VoiceState.Connecting
        // A mutable holder shared with the listener and the report reader, so a renewal made
        // anywhere is seen by all of them. If the shared tokens are null, the !! below throws,
        // runCatching catches it, and the start ends in Error.
        val sessionTokens = Ref.ObjectRef<MobileTokens?>().apply { element = mobileTokens.value }
        // Captured once, so the reservation, the retry, report reads and cancellation all use the
        // same request id.
        val voiceRequestId = member.requestId
        scope.launch {
            // runCatching turns any failure, including a failed renewal, into a failed result.
            val reserved = withContext(Dispatchers.IO) {
                runCatching {
                    // The first reservation attempt uses the tokens held at the moment of the tap.
                    try {
                        mobileApi.startVoiceSession(sessionTokens.element!!.accessToken, voiceRequestId, lang, voice)
                    } catch (error: MobileApiException) {
                        // Only a 401 is retried, and only once; a failure of the second call is
                        // not retried.
                        if (error.status != 401) throw error
                        // Renews through the shared holder, so its result is the session used for
                        // the retry.
                        val renewed = renewReservationSession(mobileApi, sessionTokens)
                        // Saved before the retry, so the renewed tokens persist even if the second
                        // call fails.
                        sessionStore.save(renewed.tokens)
                        // Puts the renewed tokens in the holder for the listener and the report
                        // reader.
                        sessionTokens.element = renewed.tokens
                        // The retry uses the renewed access token with the same request id,
                        // language and voice.
                        mobileApi.startVoiceSession(renewed.tokens.accessToken, voiceRequestId, lang, voice)
                    }
                }
            }
            // Publishes renewed tokens to the shared state; with no renewal, the holder still
            // equals tokens and nothing is written.
            if (sessionTokens.element != tokens) mobileTokens.value = sessionTokens.element
            // On failure, busy is cleared and the state set to Error before the message is shown,
            // and the launch ends.
            val session = reserved.getOrElse {
                voiceBusy.value = false
                voiceState.value = VoiceState.Error
                // The message is chosen by the language state at the time of failure.
                onVoiceError(language, voiceError)
                return@launch
            }
            // The reservation carries fresh usage, which replaces the shown balance.
            voiceUsage.value = session.usage
            // The countdown starts at the session's limit, for example 600 seconds.
            voiceRemaining.intValue = session.maximumSeconds
            // Receives the states themselves and the shared holder, so the listener can update the
            // timer, the level and the tokens during the call.
            val listener = DivineHomeVoiceListener(
                scope, sessionTokens, mobileTokens, voiceLaunchListMentioned, voiceState, outputLevel, voiceElapsed,
                voiceRemaining, mobileApi, voiceRequestId, session, member, mobileMember, voiceUsage, voiceClient,
                voiceBusy, language, voiceError
            )
            // Any exception from creating or starting the client is handled below.
            try {
                // readReport reads the holder at call time, so report reads use tokens renewed
                // after the start.
                val client = RealtimeVoiceClient(
                    context, session, listener, language = lang,
                    readReport = { args -> mobileApi.readVoiceReport(sessionTokens.element!!.accessToken, voiceRequestId, args) }
                )
                // Stored before start(), so the End button can reach the client as soon as it
                // exists.
                voiceClient.value = client
                // The realtime connection is opened only after the client has been stored.
                client.start()
            } catch (_: Exception) {
                // Cleared so the End button no longer reaches the failed client.
                voiceClient.value = null
                // The reservation is cancelled first, so the usage fetched next reflects the
                // cancellation.
                withContext(Dispatchers.IO) { cancelReservationVoiceSession(mobileApi, sessionTokens, voiceRequestId, session.sessionId) }
                // A null result keeps the previous usage.
                withContext(Dispatchers.IO) { fetchCurrentVoiceUsage(mobileApi, sessionTokens, member) }?.let { voiceUsage.value = it }
                // Cleared so the talk button returns.
                voiceBusy.value = false
                // The voice card shows the Error title and hint.
                voiceState.value = VoiceState.Error
                // The same message path is used as for a failed reservation.
                onVoiceError(language, voiceError)
            }
        }
    }
    // Denial writes a message in the language current at callback time; a grant starts the voice
    // at once.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else voiceError.value = pick(
            language.value,
            "Autorise le micro pour parler avec l’assistant.",
            "Allow the microphone to talk with the assistant.",
            "Permite el micrófono para hablar con el asistente."
        )
    }

    // The voice card, the allowance and the text assistant scroll together as one column.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Holds the state title and hint, the voice chips, the controls and any error.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title and hint come from the current VoiceState.
                Text(voiceState.value.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("voice-state"))
                Text(voiceState.value.hint, color = TealDeep)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The voice cannot change during a session, and each choice is saved for this
                    // member.
                    AssistantVoice.entries.forEach { option ->
                        FilterChip(
                            selected = voice == option,
                            onClick = {
                                voice = option
                                engagement.setAssistantVoice(member.id, option)
                            },
                            enabled = !voiceBusy.value,
                            label = {
                                Text(
                                    if (option == AssistantVoice.FEMININE) pick(lang, "Voix féminine", "Female voice", "Voz femenina")
                                    else pick(lang, "Voix masculine", "Male voice", "Voz masculina")
                                )
                            }
                        )
                    }
                }
                // While busy, the card shows elapsed and remaining time, the output level, and
                // End, which does nothing when no client is stored.
                if (voiceBusy.value) {
                    // Both durations are formatted by voiceDuration.
                    Text(
                        "${voiceDuration(voiceElapsed.intValue)} · " +
                            pick(lang, "reste ", "left ", "quedan ") + voiceDuration(voiceRemaining.intValue),
                        modifier = Modifier.testTag("voice-timer")
                    )
                    // The bar tracks the output level that the listener writes.
                    LinearProgressIndicator(progress = { outputLevel.value }, modifier = Modifier.fillMaxWidth())
                    // End asks the stored client to stop.
                    Button(onClick = { voiceClient.value?.stop() }) { Text(pick(lang, "Terminer", "End", "Terminar")) }
                } else {
                    // The permission is checked on every tap; when it is already granted,
                    // startVoice runs without the launcher.
                    Button(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            startVoice()
                        } else {
                            microphone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }) { Text(pick(lang, "Parler avec l’assistant", "Talk with the assistant", "Hablar con el asistente")) }
                }
                // A null error shows nothing.
                voiceError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("voice-error")) }
                // Shown only after the listener marks the launch list as mentioned; each start
                // resets that flag.
                if (voiceLaunchListMentioned.value) {
                    // The link is picked by language, and runCatching ignores a failure to open
                    // it.
                    TextButton(onClick = {
                        runCatching {
                            uriHandler.openUri(
                                pick(
                                    lang,
                                    "https://www.reader-app.example/elevation/",
                                    "https://www.reader-app.example/elevation/?lang=en",
                                    "https://www.reader-app.example/elevation/?lang=es"
                                )
                            )
                        }
                    }) { Text(pick(lang, "Rejoindre la liste de lancement Élévation", "Join the Elevation launch list", "Unirme a la lista de lanzamiento Elevación")) }
                }
            }
        }
        // Shown whenever usage is known, with no policy check here.
        voiceUsage.value?.let { usage ->
            VoiceAllowanceSummary(lang, usage, pricingCatalog.topUp?.allowanceLabel)
            // The caller's refresh is expected to update voiceUsage.
            TextButton(onClick = refreshVoice) { Text(pick(lang, "Actualiser mon solde", "Refresh my balance", "Actualizar mi saldo")) }
        }

        // The text assistant section starts here.
        Text(pick(lang, "Assistant écrit", "Text assistant", "Asistente escrito"), style = MaterialTheme.typography.titleLarge)
        // The scope note comes before the conversation.
        AssistantScopeNote(lang)
        // A message with a waitlist link gets its own button under it.
        assistantMessages.value.forEach { message ->
            Column(Modifier.fillMaxWidth()) {
                // Passes null as its third argument.
                HistoryMessageItem(message, lang, null)
                message.elevationWaitlistUrl?.let { url ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) {
                        Text(pick(lang, "Rejoindre la liste Élévation", "Join the Elevation list", "Unirme a la lista Elevación"))
                    }
                }
            }
        }
        // The count is re-read from the shared int state on each composition.
        Text(
            pick(
                lang,
                "${assistantRemaining.intValue} messages restants",
                "${assistantRemaining.intValue} messages left",
                "${assistantRemaining.intValue} mensajes restantes"
            ),
            modifier = Modifier.testTag("assistant-remaining")
        )
        // A blank error shows nothing.
        if (assistantError.value.isNotBlank()) Text(assistantError.value, color = MaterialTheme.colorScheme.error)
        // Its value is the saveable input above.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text(pick(lang, "Ta question", "Your question", "Tu pregunta")) },
            modifier = Modifier.fillMaxWidth().testTag("assistant-input")
        )
        // The send, history and clear buttons share this row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The input is trimmed and cleared and busy is set before launching. The button is
            // disabled while busy or when the input is blank, so the trimmed message is never
            // empty.
            Button(
                onClick = {
                    val message = input.trim()
                    input = ""
                    assistantBusy.value = true
                    scope.launch {
                        // Gets both the current conversation id and its state, and so can replace
                        // it.
                        sendAssistantTurn(
                            message, member, conversationId.value, assistantError, assistantMessages, mobileApi, tokens,
                            mobileMember, conversationId, assistantRemaining, language, assistantBusy
                        )
                    }
                },
                enabled = !assistantBusy.value && input.isNotBlank()
            ) { Text(pick(lang, "Envoyer", "Send", "Enviar")) }
            // Only opens the dialog; its content loads through the loader passed below.
            OutlinedButton(onClick = { historyOpen = true }) { Text(pick(lang, "Historique", "History", "Historial")) }
            // On success, local messages and the error are cleared and a new random conversation
            // id is set, so the next turn starts a new conversation. On failure, the messages are
            // kept and an error is shown.
            TextButton(onClick = {
                scope.launch {
                    // Runs on IO, and runCatching turns any exception into the failure branch.
                    withContext(Dispatchers.IO) { runCatching { mobileApi.clearAssistantHistory(tokens.accessToken, member.requestId) } }
                        .onSuccess {
                            // Emptied only after the server call has succeeded.
                            assistantMessages.value = emptyList()
                            assistantError.value = ""
                            // A fresh UUID is set, so the next turn goes under a new id.
                            conversationId.value = UUID.randomUUID().toString()
                        }
                        .onFailure {
                            // Uses the language at failure time.
                            assistantError.value = pick(
                                language.value,
                                "L’historique n’a pas pu être effacé.",
                                "The history could not be cleared.",
                                "No se pudo borrar el historial."
                            )
                        }
                }
            }) { Text(pick(lang, "Effacer", "Clear", "Borrar")) }
        }
    }
    // The loader is given the dialog's before value and uses the tokens and member of this
    // composition.
    if (historyOpen) {
        AssistantHistoryDialog(lang, { historyOpen = false }) { before -> loadAssistantHistory(mobileApi, tokens, member, before) }
    }
}
