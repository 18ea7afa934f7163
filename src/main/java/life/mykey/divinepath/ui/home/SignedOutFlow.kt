/*
 * Draws one signed-out screen at a time, chosen by signedOutScreen, with a shared error line below
 * it. Each submission is launched in this composable's coroutine scope and handed the states it
 * may change. The form values are rememberSaveable locals held above the screen switch. Text typed
 * on one screen is therefore still there on another, and survives a configuration change. go
 * clears authError on every move, while errors set by an action stay until the next move.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import life.mykey.divinepath.auth.GoogleAuthCredential
import life.mykey.divinepath.auth.GoogleAuthManager
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.PasswordPolicy
import life.mykey.divinepath.domain.pick
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobilePasswordResetChallenge
import life.mykey.divinepath.network.MobileRegistrationChallenge
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.ui.theme.DeepIndigo
import life.mykey.divinepath.ui.theme.TealDeep

/**
 * The signed-out screens: Welcome, Access, Onboarding, Verify, Login and ForgotPassword. Each
 * button runs the existing action, which moves signedOutScreen or opens the session.
 */
@Composable
internal fun SignedOutFlow(
    language: MutableState<AppLanguage>,
    signedOutScreen: MutableState<SignedOutScreen>,
    googleAuth: GoogleAuthManager,
    mobileApi: SecureMobileApiClient,
    sessionStore: MobileSessionStore,
    authBusy: MutableState<Boolean>,
    googleBusy: MutableState<Boolean>,
    registrationBusy: MutableState<Boolean>,
    authError: MutableState<String>,
    authNotice: MutableState<String>,
    loginEmailHint: MutableState<String>,
    googlePasswordRequired: MutableState<Boolean>,
    googleProfile: MutableState<Boolean>,
    profileCredential: MutableState<GoogleAuthCredential?>,
    registrationChallenge: MutableState<MobileRegistrationChallenge?>,
    passwordResetChallenge: MutableState<MobilePasswordResetChallenge?>,
    mobileLibrary: MutableState<List<MobileLibraryItem>>,
    mobileTokens: MutableState<MobileTokens?>,
    mobileMember: MutableState<MobileMember?>,
    voiceUsage: MutableState<MobileVoiceUsage?>,
    selectedTab: MutableIntState,
) {
    // The context is only used by the Google sign-in action.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val lang = language.value
    // The three busy flags are combined, so a Google sign-in in progress also disables the e-mail,
    // registration and reset buttons. Buttons on the Access screen and the Back buttons do not
    // check it.
    val busy = authBusy.value || googleBusy.value || registrationBusy.value
    // Moving between screens drops the previous screen's error.
    fun go(screen: SignedOutScreen) {
        authError.value = ""
        signedOutScreen.value = screen
    }
    // These fields are shared between screens, so the e-mail and password typed during onboarding
    // are already filled in on Login.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var birthName by rememberSaveable { mutableStateOf("") }
    var usedName by rememberSaveable { mutableStateOf("") }
    var birthDate by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    var marketing by rememberSaveable { mutableStateOf(false) }
    // The same code field serves both registration verification and password reset.
    var code by rememberSaveable { mutableStateOf("") }
    // A new hint (Google link required, e-mail taken) prefills the e-mail field.
    LaunchedEffect(loginEmailHint.value) {
        // A blank hint leaves the field alone. Because the effect is keyed on the hint's value,
        // the same hint set again does not overwrite later edits.
        if (loginEmailHint.value.isNotBlank()) email = loginEmailHint.value
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This header text sits above every signed-out screen.
        Text("MY-KEY", style = MaterialTheme.typography.displaySmall, color = DeepIndigo)
        when (signedOutScreen.value) {
            SignedOutScreen.Welcome -> {
                Text(
                    pick(lang, "Ton guide quotidien de numérologie", "Your daily numerology guide", "Tu guía diaria de numerología"),
                    style = MaterialTheme.typography.titleLarge,
                    color = TealDeep,
                )
                // Without a configured Google client, Welcome offers only the e-mail path.
                if (googleAuth.isConfigured()) {
                    Button(
                        onClick = {
                            scope.launch {
                                // A new GoogleSignInAction is built on each tap with every state
                                // it may update, and then run.
                                GoogleSignInAction(
                                    googleBusy, authError, googleAuth, mobileApi, language, context, sessionStore,
                                    mobileLibrary, mobileTokens, mobileMember, voiceUsage, selectedTab, profileCredential,
                                    googleProfile, signedOutScreen, loginEmailHint, googlePasswordRequired,
                                ).run()
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(lang, "Continuer avec Google", "Continue with Google", "Continuar con Google")) }
                }
                OutlinedButton(onClick = { go(SignedOutScreen.Access) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(pick(lang, "Continuer avec mon courriel", "Continue with my email", "Continuar con mi correo"))
                }
            }
            SignedOutScreen.Access -> {
                // Creating an account from here clears any Google profile left from an earlier
                // attempt, so Onboarding asks for an e-mail and a password again.
                Button(onClick = {
                    googleProfile.value = false
                    profileCredential.value = null
                    go(SignedOutScreen.Onboarding)
                }, modifier = Modifier.fillMaxWidth()) { Text(pick(lang, "Créer mon compte", "Create my account", "Crear mi cuenta")) }
                OutlinedButton(onClick = { go(SignedOutScreen.Login) }, modifier = Modifier.fillMaxWidth()) {
                    Text(pick(lang, "J’ai déjà un compte", "I already have an account", "Ya tengo una cuenta"))
                }
                TextButton(onClick = { go(SignedOutScreen.Welcome) }) { Text(pick(lang, "Retour", "Back", "Volver")) }
            }
            SignedOutScreen.Onboarding -> {
                Text(pick(lang, "Crée ton profil", "Create your profile", "Crea tu perfil"), style = MaterialTheme.typography.titleLarge)
                Field(birthName, { birthName = it }, pick(lang, "Nom complet de naissance", "Full birth name", "Nombre completo de nacimiento"))
                Field(usedName, { usedName = it }, pick(lang, "Prénom usuel", "Name you use", "Nombre que usas"))
                // The birth date is free text. Apart from the format shown in the label, nothing
                // here checks it except that it is not blank.
                Field(birthDate, { birthDate = it }, pick(lang, "Date de naissance (AAAA-MM-JJ)", "Birth date (YYYY-MM-DD)", "Fecha de nacimiento (AAAA-MM-DD)"))
                // With a Google profile the account is finished with the Google credential, so no e-mail or password is asked.
                if (!googleProfile.value) {
                    Field(email, { email = it }, pick(lang, "Courriel", "Email", "Correo"), KeyboardType.Email)
                    Field(password, { password = it }, pick(lang, "Mot de passe", "Password", "Contraseña"), KeyboardType.Password)
                    PasswordRules(lang, password)
                }
                CheckRow(consent, { consent = it }, pick(lang, "J’accepte les conditions et la politique de confidentialité", "I accept the terms and the privacy policy", "Acepto las condiciones y la política de privacidad"))
                // Each LegalDocument entry gets a link in the current language, and runCatching
                // ignores a link that cannot be opened.
                LegalDocument.entries.forEach { document ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(document.url(lang)) } }) {
                        Text(pick(lang, document.fr, document.en, document.es))
                    }
                }
                CheckRow(marketing, { marketing = it }, pick(lang, "Je veux recevoir les nouveautés par courriel", "Send me news by email", "Quiero recibir novedades por correo"))
                // The button is enabled only with consent and the three profile fields filled,
                // plus either a Google profile or an e-mail and a password that passes every
                // PasswordPolicy rule. A short password such as "abc" keeps it off. The field
                // values are passed as they are at the moment of the tap.
                Button(
                    onClick = {
                        scope.launch {
                            submitRegistration(
                                googleAuth, registrationBusy, authError, googleProfile, profileCredential, mobileApi,
                                birthName, usedName, birthDate, consent, marketing, language, sessionStore, mobileLibrary,
                                mobileTokens, mobileMember, voiceUsage, selectedTab, signedOutScreen, loginEmailHint,
                                googlePasswordRequired, authNotice, email, password, registrationChallenge,
                            )
                        }
                    },
                    enabled = !busy && consent && birthName.isNotBlank() && usedName.isNotBlank() && birthDate.isNotBlank() &&
                        (googleProfile.value || (email.isNotBlank() && PasswordPolicy.evaluate(password).isValid)),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(pick(lang, "Créer mon compte", "Create my account", "Crear mi cuenta")) }
                TextButton(onClick = { go(SignedOutScreen.Access) }) { Text(pick(lang, "Retour", "Back", "Volver")) }
            }
            // The e-mail comes from the registration challenge. With no challenge, orEmpty leaves
            // the sentence ending after "to".
            SignedOutScreen.Verify -> {
                Text(
                    pick(
                        lang,
                        "Entre le code envoyé à ${registrationChallenge.value?.email.orEmpty()}",
                        "Enter the code sent to ${registrationChallenge.value?.email.orEmpty()}",
                        "Introduce el código enviado a ${registrationChallenge.value?.email.orEmpty()}",
                    )
                )
                // Any non-blank code enables Verify. Its length and digits are not checked here.
                Field(code, { code = it }, pick(lang, "Code à 6 chiffres", "6-digit code", "Código de 6 dígitos"), KeyboardType.Number)
                Button(
                    onClick = {
                        scope.launch {
                            // The challenge is passed as it is at the moment of the tap, which may
                            // be null.
                            submitRegistrationCode(
                                registrationBusy, authError, mobileApi, registrationChallenge.value, code, sessionStore,
                                mobileLibrary, mobileTokens, mobileMember, voiceUsage, selectedTab, profileCredential,
                                googleProfile, signedOutScreen, registrationChallenge, language,
                            )
                        }
                    },
                    enabled = !busy && code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(pick(lang, "Vérifier", "Verify", "Verificar")) }
                // Going back keeps registrationChallenge and the typed code.
                TextButton(onClick = { go(SignedOutScreen.Onboarding) }) { Text(pick(lang, "Retour", "Back", "Volver")) }
            }
            SignedOutScreen.Login -> {
                // Shows a notice left by another action, for example submitPasswordReset, which is
                // given authNotice.
                if (authNotice.value.isNotBlank()) Text(authNotice.value, color = TealDeep)
                if (googlePasswordRequired.value) {
                    Text(
                        pick(
                            lang,
                            "Ce compte Google correspond à un compte existant : connecte-toi avec ton mot de passe pour le relier.",
                            "This Google account matches an existing account: sign in with your password to link it.",
                            "Esta cuenta de Google corresponde a una cuenta existente: inicia sesión con tu contraseña para vincularla.",
                        )
                    )
                }
                Field(email, { email = it }, pick(lang, "Courriel", "Email", "Correo"), KeyboardType.Email)
                Field(password, { password = it }, pick(lang, "Mot de passe", "Password", "Contraseña"), KeyboardType.Password)
                // The password only needs to be non-empty, so a password of spaces enables
                // sign-in, while the e-mail must be non-blank.
                Button(
                    onClick = {
                        scope.launch {
                            signInAction(
                                authBusy, authError, authNotice, mobileApi, email, password, sessionStore, mobileLibrary,
                                mobileTokens, mobileMember, voiceUsage, selectedTab, profileCredential, googleProfile,
                                signedOutScreen, language,
                            )
                        }
                    },
                    enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(pick(lang, "Me connecter", "Sign in", "Iniciar sesión")) }
                TextButton(onClick = { go(SignedOutScreen.ForgotPassword) }) {
                    Text(pick(lang, "Mot de passe oublié", "Forgot password", "Olvidé mi contraseña"))
                }
                TextButton(onClick = { go(SignedOutScreen.Access) }) { Text(pick(lang, "Retour", "Back", "Volver")) }
            }
            SignedOutScreen.ForgotPassword -> {
                // With no reset challenge the step asks for the e-mail. Once
                // requestPasswordResetAction sets a challenge, the step asks for the code and a
                // new password.
                val challenge = passwordResetChallenge.value
                if (challenge == null) {
                    Field(email, { email = it }, pick(lang, "Courriel", "Email", "Correo"), KeyboardType.Email)
                    Button(
                        onClick = {
                            scope.launch {
                                requestPasswordResetAction(registrationBusy, authError, mobileApi, email, sessionStore, passwordResetChallenge, language)
                            }
                        },
                        enabled = !busy && email.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(lang, "Recevoir un code", "Send me a code", "Recibir un código")) }
                } else {
                    // The new password has its own field, empty each time this step opens.
                    var newPassword by rememberSaveable { mutableStateOf("") }
                    Text(pick(lang, "Code envoyé à ${challenge.email}", "Code sent to ${challenge.email}", "Código enviado a ${challenge.email}"))
                    Field(code, { code = it }, pick(lang, "Code à 6 chiffres", "6-digit code", "Código de 6 dígitos"), KeyboardType.Number)
                    Field(newPassword, { newPassword = it }, pick(lang, "Nouveau mot de passe", "New password", "Nueva contraseña"), KeyboardType.Password)
                    // The new password must meet every listed rule before the change button is
                    // enabled.
                    PasswordRules(lang, newPassword)
                    Button(
                        onClick = {
                            scope.launch {
                                // The challenge captured in this composition is passed, along with
                                // the shared code and the new password.
                                submitPasswordReset(
                                    registrationBusy, authError, mobileApi, challenge, code, newPassword, sessionStore,
                                    passwordResetChallenge, signedOutScreen, language, authNotice,
                                )
                            }
                        },
                        enabled = !busy && code.isNotBlank() && PasswordPolicy.evaluate(newPassword).isValid,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(lang, "Changer mon mot de passe", "Change my password", "Cambiar mi contraseña")) }
                }
                // Leaving drops the reset in progress, so "Forgot password" starts again at the e-mail step.
                TextButton(onClick = {
                    passwordResetChallenge.value = null
                    sessionStore.clearPending()
                    go(SignedOutScreen.Login)
                }) { Text(pick(lang, "Retour", "Back", "Volver")) }
            }
        }
        // Errors from any screen appear here, below the screen's own content.
        if (authError.value.isNotBlank()) {
            Text(authError.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("auth-error"))
        }
    }
}

/**
 * A single-line text field. The Password keyboard type also masks the text, and the label doubles
 * as the test tag.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(label),
    )
}

/**
 * Only the checkbox toggles the value, because the label text beside it is not clickable.
 */
@Composable
private fun CheckRow(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, Modifier.testTag(label))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * What PasswordPolicy asks, each rule marked once it holds.
 */
@Composable
private fun PasswordRules(language: AppLanguage, password: String) {
    // The policy is evaluated again on every recomposition, that is, on every keystroke in the
    // field being checked.
    val result = PasswordPolicy.evaluate(password)
    Column(Modifier.fillMaxWidth()) {
        // Rules appear in a fixed order. A met rule gets a check mark in TealDeep, and an unmet
        // one gets a bullet in DeepIndigo.
        listOf(
            result.hasMinimumLength to pick(language, "${PasswordPolicy.MINIMUM_LENGTH} caractères ou plus", "${PasswordPolicy.MINIMUM_LENGTH} characters or more", "${PasswordPolicy.MINIMUM_LENGTH} caracteres o más"),
            result.hasUppercase to pick(language, "une majuscule", "an uppercase letter", "una mayúscula"),
            result.hasLowercase to pick(language, "une minuscule", "a lowercase letter", "una minúscula"),
            result.hasDigit to pick(language, "un chiffre", "a digit", "un número"),
            result.hasSpecialCharacter to pick(language, "un caractère spécial", "a special character", "un carácter especial"),
        ).forEach { (met, rule) ->
            Text((if (met) "✓ " else "• ") + rule, color = if (met) TealDeep else DeepIndigo, style = MaterialTheme.typography.bodySmall)
        }
    }
}
