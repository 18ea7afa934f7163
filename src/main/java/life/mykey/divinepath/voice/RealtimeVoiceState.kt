/*
 * Phases reported through Listener.onStateChanged; a session ends in Finished or Error.
 */
package life.mykey.divinepath.voice

enum class RealtimeVoiceState {
    Connecting, Listening, Thinking, Speaking, Finished, Error,
}
