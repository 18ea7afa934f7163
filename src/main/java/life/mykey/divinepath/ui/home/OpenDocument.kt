/*
 * Loads the document behind a library item off the main thread and publishes the outcome into
 * Compose state: a busy flag, error text, the document type and the opened document. On success it
 * plays a click and, from Android 11, a confirm haptic. On failure it shows a not-available
 * message in the current app language.
 */
package life.mykey.divinepath.ui.home

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.SoundEffectConstants
import android.view.View

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileDocument
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun openDocument(
    documentBusy: MutableState<Boolean>,
    documentError: MutableState<String>,
    item: MobileLibraryItem,
    mobileApi: SecureMobileApiClient,
    tokens: MobileTokens,
    feedbackView: View,
    documentType: MutableState<String>,
    openedDocument: MutableState<MobileDocument?>,
    language: MutableState<AppLanguage>
) {
    // Busy is raised and any earlier error cleared before loading, so a retry starts from a clean
    // state.
    documentBusy.value = true
    documentError.value = ""
    // loadDocument yields a Result, and both of its outcomes are handled below.
    val result = withContext(Dispatchers.IO) {
        loadDocument(item, mobileApi, tokens)
    }
    result.onSuccess { document ->
        documentType.value = item.type
        openedDocument.value = document
        // post queues the sound and haptic on the view's UI thread after the state updates.
        feedbackView.post {
            feedbackView.playSoundEffect(SoundEffectConstants.CLICK)
            // HapticFeedbackConstants.CONFIRM exists only from API 30 (R), hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                feedbackView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
        }
    }
    // Every failure, whatever its cause, maps to the same localized message.
    result.exceptionOrNull()?.let {
        documentError.value = language.value.pick(
            "Ce document n’est pas encore disponible",
            "This document is not available yet",
            "Este documento aún no está disponible"
        )
    }
    // Cleared after either outcome.
    documentBusy.value = false
}
