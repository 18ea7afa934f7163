/*
 * Wraps the context, the edition flag and the shared Compose state holders in a String-to-Unit
 * function object. A caller can then pass one offer handler that forwards each offer to
 * openDirectOffer.
 */
package life.mykey.divinepath.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileVoiceUsage

internal class OpenDirectOfferReference(
    private val directEdition: Boolean,
    private val context: Context,
    private val mobileMember: MutableState<MobileMember?>,
    private val pendingKind: MutableState<String?>,
    private val language: MutableState<AppLanguage>,
    private val pendingMember: MutableState<String?>,
    private val pendingReport: MutableState<String?>,
    private val voiceUsage: MutableState<MobileVoiceUsage?>,
    private val topUpBeforeCheckout: MutableState<Int?>,
    private val pilotMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(offer: String) {
        // The same MutableState objects are passed, not snapshots of their values, so the callee
        // works on state the caller also holds.
        openDirectOffer(directEdition, context, mobileMember, pendingKind, language, pendingMember, pendingReport, voiceUsage, topUpBeforeCheckout, pilotMessage, offer)
    }
}
