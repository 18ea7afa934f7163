/*
 * Either sends the signed-in member to the offer's page in the browser or, for other editions,
 * only sets pilotMessage. Before opening, it writes the offer, the member id, the request id and,
 * for a voice top-up, the remaining top-up seconds into the pending states, which the return is
 * settled from. The page carries the offer, the request id and the app language as query
 * parameters. If no activity can open it, pendingKind becomes an empty string and a browser error
 * is shown.
 */
package life.mykey.divinepath.ui.home

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileVoiceUsage

/**
 * Opens the offer's page on the reading service's site, for an edition that sells directly, and
 * records what is pending so the return can be settled as after a hosted checkout. Other editions
 * only say the offer is not sold here.
 */
internal fun openDirectOffer(
    directEdition: Boolean,
    context: Context,
    mobileMember: MutableState<MobileMember?>,
    pendingKind: MutableState<String?>,
    language: MutableState<AppLanguage>,
    pendingMember: MutableState<String?>,
    pendingReport: MutableState<String?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    topUpBeforeCheckout: MutableState<Int?>,
    pilotMessage: MutableState<String?>,
    offer: String,
) {
    // With no member nothing changes at all, not even the message.
    val member = mobileMember.value ?: return
    if (!directEdition) {
        pilotMessage.value = pick(
            language.value,
            "Cette offre n’est pas proposée dans cette édition de l’application.",
            "This offer is not sold in this edition of the app.",
            "Esta oferta no se vende en esta edición de la aplicación."
        )
        return
    }
    // The pending values are written before the browser opens, so they are already in place when
    // the app resumes.
    pendingKind.value = offer
    pendingMember.value = member.id
    pendingReport.value = member.requestId
    // A snapshot of the top-up balance before paying, for example 120 seconds. It is null for any
    // other offer or when voice usage is unknown.
    topUpBeforeCheckout.value = if (offer == "voice_topup") voiceUsage.value?.topupRemainingSeconds else null
    val page = Uri.parse("https://www.reader-app.example/offers/").buildUpon()
        .appendQueryParameter("offer", offer)
        .appendQueryParameter("requestId", member.requestId)
        .appendQueryParameter("lang", language.value.name.lowercase())
        .build()
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, page))
    } catch (_: ActivityNotFoundException) {
        // Only pendingKind is reset here, and the other pending values keep what was just written.
        pendingKind.value = ""
        pilotMessage.value = pick(language.value, "Impossible d’ouvrir le navigateur.", "Unable to open the browser.", "No se puede abrir el navegador.")
    }
}
