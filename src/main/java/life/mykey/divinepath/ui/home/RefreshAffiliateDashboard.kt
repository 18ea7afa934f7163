/*
 * Fetches the referral dashboard on the IO dispatcher for the given access token. The result is
 * applied only while that token is still the current one and the affiliate panel is open. When
 * applied, it stores the dashboard, clears the busy flag and sets either an empty error or a
 * localized notice that enrollment still needs confirmation.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileReferralDashboard
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun refreshAffiliateDashboard(
    token: String,
    mobileApi: SecureMobileApiClient,
    mobileTokensState: MutableState<MobileTokens?>,
    affiliateOpenState: MutableState<Boolean>,
    affiliateDashboardState: MutableState<MobileReferralDashboard?>,
    affiliateBusyState: MutableState<Boolean>,
    languageState: MutableState<AppLanguage>,
    affiliateErrorState: MutableState<String>
) {
    // An exception from this call propagates, so the busy, error and dashboard states are left as
    // they were.
    val dashboard = withContext(Dispatchers.IO) {
        mobileApi.referralDashboard(token)
    }
    // Only apply the result if the session and the affiliate panel are still the same.
    if (mobileTokensState.value?.accessToken == token && affiliateOpenState.value) {
        // When the check fails, nothing is written, including the busy flag.
        affiliateDashboardState.value = dashboard
        affiliateBusyState.value = false
        // An empty string means no error. A null dashboard, or an enrolled value that is false or
        // null, selects the French, English or Spanish notice through pick for the current
        // language.
        affiliateErrorState.value =
            if (dashboard?.enrolled == true) "" else pick(
                languageState.value,
                "Inscription à confirmer. Rouvre le programme pour consulter ton statut.",
                "Enrollment needs confirmation. Reopen the program to check your status.",
                "Inscripción por confirmar. Vuelve a abrir el programa para consultar tu estado."
            )
    }
}
