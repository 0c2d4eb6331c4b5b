/*
 * Builds the driver login screen and a hidden settings dialog in Compose. A manual login
 * normalizes the plate and runs loginRequest on the IO dispatcher. On success it stores the token,
 * expiry, plate and vehicle JSON in App.prefs, awaits loginRefresh, bumps LiveState and then calls
 * onLoggedIn. When biometrics can be used, a manual success may first show an offer dialog that
 * saves the credentials through BiometricLogin. A later unlock feeds those credentials back into
 * the same login path. HiddenSettingsDialog edits the server URL and demo mode, and clears an
 * active session when either of them changes.
 */
package br.com.calvenex.rota.ui

import android.widget.Toast
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import br.com.calvenex.rota.App
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.auth.BiometricLogin
import br.com.calvenex.rota.auth.CredentialStore
import br.com.calvenex.rota.auth.Creds
import br.com.calvenex.rota.core.Placa
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Prefs
import br.com.calvenex.rota.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cores dos campos de texto. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = PC.text,
    unfocusedTextColor = PC.text,
    cursorColor = PC.primary,
    focusedBorderColor = PC.primary,
    unfocusedBorderColor = PC.border,
    focusedLabelColor = PC.primary,
    unfocusedLabelColor = PC.textDim,
)

/**
 * All screen state is held with remember. It survives recomposition but starts over when the
 * screen leaves composition, so the password field always opens empty.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onHelp: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the plate last saved in prefs, which a successful login overwrites with the
    // normalized plate.
    var placa by remember { mutableStateOf(App.prefs.placa) }
    var senha by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var fatalMsg by remember { mutableStateOf("") }
    // The taps counter and lastTap together count long presses on the logo. lastTap marks the
    // start of the current 15 s window, not the most recent press.
    var taps by remember { mutableIntStateOf(0) }
    var lastTap by remember { mutableLongStateOf(0L) }
    var showHidden by remember { mutableStateOf(false) }
    // A local copy of prefs.fakeMode that is re-read only when the hidden dialog closes.
    var fakeBanner by remember { mutableStateOf(App.prefs.fakeMode) }

    // Digital/rosto: oferta pós-login e entrada pela digital.
    val host = context as? FragmentActivity
    // host must be a FragmentActivity because both unlock and save take one. Without it, the
    // biometric button and the offer never appear.
    val store: CredentialStore = BiometricLogin.store
    var bioAvailable by remember { mutableStateOf(false) }
    var hasSaved by remember { mutableStateOf(false) }
    var offerCreds by remember { mutableStateOf<Creds?>(null) }
    // Runs once when the screen first enters composition. It sets whether the biometric entry can
    // be shown, and shows the password-changed message when the store flags that the saved
    // password stopped working.
    LaunchedEffect(Unit) {
        bioAvailable = host != null && BiometricLogin.available(context)
        hasSaved = store.hasSaved()
        // A senha salva deixou de valer: pede a nova.
        if (store.passwordChanged) fatalMsg = "A senha mudou. Digite a nova senha."
    }

    // viaBiometria=true não oferece a digital.
    fun login(placaIn: String, senhaIn: String, viaBiometria: Boolean) {
        // Shared by the manual and biometric paths. The old error is cleared and loading disables
        // both buttons until one of the three result branches resets it.
        fatalMsg = ""
        loading = true
        scope.launch {
            // Only the request runs on IO. The branches below run back in the composition's scope,
            // so their state writes reach the UI directly.
            val r = withContext(Dispatchers.IO) { loginRequest(placaIn, senhaIn, context) }
            when (r) {
                is ApiResult.Ok -> {
                    val b = r.body
                    val token = b.optString("token", "")
                    // A missing or blank token stores nothing in prefs and stays on the screen.
                    if (token.isBlank()) {
                        fatalMsg = "Resposta do servidor sem token."
                        loading = false
                        return@launch
                    }
                    App.prefs.token = token
                    App.prefs.tokenExpira = b.optString("expira_em", "")
                    App.prefs.placa = placaIn
                    // A response without "veiculo" is stored as an empty object, "{}", instead of
                    // leaving the previous vehicle JSON in place.
                    App.prefs.veiculoJson = (b.optJSONObject("veiculo") ?: JSONObject()).toString()
                    // Awaited, so the roteiro bump and navigation happen only after the refresh
                    // returns.
                    withContext(Dispatchers.IO) { loginRefresh(context) }
                    LiveState.bumpRoteiro()
                    senha = ""
                    loading = false
                    // Only a manual login reports success to the store and can trigger the offer.
                    // A biometric login never re-offers saving.
                    if (!viaBiometria) {
                        store.onManualLoginOk()
                        if (host != null && store.shouldOffer(biometricAvailable = bioAvailable)) {
                            // Keeping the credentials in offerCreds opens the offer dialog.
                            // Returning here defers onLoggedIn until that dialog's finish runs.
                            offerCreds = Creds(placaIn, senhaIn)
                            return@launch
                        }
                    }
                    onLoggedIn()
                }
                is ApiResult.Fail -> {
                    // Only a 401 on the biometric path means the saved password is stale. The
                    // store is told, the biometric button is hidden and the plate stays filled in.
                    // Any other failure, including a 401 from a manual login, shows the server's
                    // message.
                    if (viaBiometria && r.code == 401) {
                        // A senha salva não vale mais: digita manual.
                        store.onAutoLoginResult(401)
                        hasSaved = false
                        placa = placaIn
                        fatalMsg = "A senha mudou. Digite a nova senha."
                    } else {
                        fatalMsg = r.msg
                    }
                    loading = false
                }
                is ApiResult.NetError -> {
                    // Network errors keep the message text and add a hint to check the connection.
                    fatalMsg = r.msg + " Confira a internet e tente de novo."
                    loading = false
                }
            }
        }
    }

    // The normalized plate, not the raw field text, is sent and saved. The plate is checked before
    // the password, so with both invalid only the plate message shows.
    fun doLogin() {
        val norm = Placa.normalize(placa)
        when {
            norm == null -> fatalMsg = "Placa inválida. Use o formato ABC1D23 ou ABC1234."
            senha.isBlank() -> fatalMsg = "Digite a senha."
            else -> login(norm, senha, viaBiometria = false)
        }
    }

    // Entrada pela digital: o prompt do sistema vem antes de qualquer rede.
    fun doBioLogin() {
        // Without a FragmentActivity this does nothing. The button that calls it is shown only
        // when host is present.
        val activity = host ?: return
        fatalMsg = ""
        // The system prompt comes before any network call. Null credentials mean the unlock was
        // cancelled or failed: any error text is shown, and hasSaved is re-read so the biometric
        // button matches what the store now holds.
        BiometricLogin.unlock(activity) { creds, error ->
            if (creds != null) {
                // Fills the field with the saved plate so it is already there if the password
                // turns out to be stale.
                placa = creds.placa
                login(creds.placa, creds.senha, viaBiometria = true)
            } else {
                if (error != null) fatalMsg = error
                hasSaved = store.hasSaved()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        // onClick is empty, so a normal tap on the logo does nothing. Only long presses are
        // counted.
        Logo(
            size = 104.dp,
            modifier = Modifier.combinedClickable(
                onClick = {},
                // 5 toques longos em até 15 s abrem as configurações ocultas.
                onLongClick = {
                    val now = System.currentTimeMillis()
                    if (now - lastTap > 15_000) {
                        // A press more than 15 000 ms after the window start opens a new window.
                        // For example, presses at 0, 3, 6 and 9 s followed by one at 16 s leave
                        // taps at 1, not 5.
                        taps = 0
                        lastTap = now
                    }
                    taps++
                    if (taps >= 5) {
                        // The count restarts after opening the dialog, but lastTap does not.
                        // Presses made soon afterwards still fall into the same window.
                        taps = 0
                        showHidden = true
                    }
                },
            ),
        )
        Spacer(Modifier.height(16.dp))
        Text("Rota Exemplo", color = PC.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Entregas do dia", color = PC.textDim, fontSize = 16.sp)

        // Reflects fakeBanner, so the banner follows demo-mode changes only after the hidden
        // dialog closes.
        if (fakeBanner) {
            Spacer(Modifier.height(12.dp))
            Banner(
                "MODO DEMONSTRAÇÃO: nada é enviado ao servidor.",
                PC.warning,
            )
        }
        Spacer(Modifier.height(28.dp))

        // Com a digital salva: botão principal; a senha fica logo abaixo.
        if (hasSaved && bioAvailable && host != null) {
            // The biometric block needs all three conditions: saved credentials, biometrics
            // available and a FragmentActivity host.
            BigButton(
                text = if (loading) "Entrando…" else "Entrar com digital ou rosto",
                onClick = { doBioLogin() },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
                height = 72.dp,
            )
            // If the store returns no plate, the label reads just "Placa ".
            Text(
                "Placa ${store.savedPlaca() ?: ""}",
                color = PC.textDim,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Only the biometric block is hidden. The fields below keep working for manual login.
            TextButton(onClick = {
                BiometricLogin.forget()
                hasSaved = false // CTA some; login manual segue normal
            }) { Text("Esquecer digital") }
            Spacer(Modifier.height(8.dp))
            Text(
                "ou entre com a senha:",
                color = PC.textDim,
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
        }

        // Every edit goes through Placa.inputFilter and clears the current error.
        OutlinedTextField(
            value = placa,
            onValueChange = { placa = Placa.inputFilter(it); fatalMsg = "" },
            label = { Text("Placa do caminhão") },
            placeholder = { Text("ABC1D23") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
            ),
            textStyle = TextStyle(color = PC.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // Input is cut to 32 characters, so pasting longer text keeps only the first 32.
        OutlinedTextField(
            value = senha,
            onValueChange = { senha = it.take(32); fatalMsg = "" },
            label = { Text("Senha do dia") },
            singleLine = true,
            visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { showPass = !showPass }) {
                    Text(if (showPass) "Ocultar" else "Mostrar")
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!loading) doLogin() }),
            textStyle = TextStyle(color = PC.text, fontSize = 22.sp),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (fatalMsg.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(fatalMsg, color = PC.error, fontSize = 16.sp, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(20.dp))
        // Disabled while loading, like the IME Done action, so a second request can't start before
        // the first one ends.
        BigButton(
            text = if (loading) "Entrando…" else "Entrar",
            onClick = { doLogin() },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))
        OutlineBigButton("Ajuda", onClick = onHelp, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(28.dp))
        Text(
            "A senha é passada pela logística. A senha do dia só vale no dia dela.",
            color = PC.textDim,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Shows only the first eight characters of the device id.
        Text(
            "Versão ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) • aparelho ${App.prefs.deviceId.take(8)}",
            color = PC.textDim,
            fontSize = 13.sp,
        )
    }

    // Saving may have changed demo mode, so the banner is re-read on close. Cancel leaves prefs
    // unchanged, so the re-read shows the same value.
    if (showHidden) {
        HiddenSettingsDialog(onClose = {
            showHidden = false
            fakeBanner = App.prefs.fakeMode
        })
    }

    // The offer dialog exists only while offerCreds is set. That happens only after a manual login
    // with host present, which is why the save call can force host non-null.
    offerCreds?.let { creds ->
        var saving by remember { mutableStateOf(false) }

        // Login has already succeeded, so every path here ends in onLoggedIn. A save error only
        // shows as a long toast.
        fun finish(msg: String?) {
            offerCreds = null
            if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            onLoggedIn()
        }

        // An empty dismiss handler means back presses and outside taps don't close the dialog. The
        // driver must pick one of the two buttons.
        AlertDialog(
            onDismissRequest = {}, // escolha explícita
            confirmButton = {
                TextButton(
                    enabled = !saving,
                    onClick = {
                        saving = true
                        BiometricLogin.save(host!!, creds) { error ->
                            saving = false
                            // A null error means the save worked, so no toast is shown.
                            finish(error)
                        }
                    },
                ) { Text("Sim, entrar com digital ou rosto") }
            },
            dismissButton = {
                TextButton(
                    enabled = !saving,
                    onClick = {
                        store.decline()
                        finish(null)
                    },
                ) { Text("Não, obrigado") }
            },
            title = { Text("Entrar com a digital ou com o rosto neste celular?") },
            text = {
                Text(
                    "A senha fica guardada neste celular e só abre com a sua digital. Se a logística trocar a senha, o app avisa e te deixa digitar a nova.",
                )
            },
            containerColor = PC.surface,
        )
    }
}

/**
 * Edits stay in local state until Save. Save compares the URL with trailing slashes removed
 * against the stored one, so "…/api/" against a stored "…/api" is not a change. A real change of
 * URL or demo mode with an active session clears the session. Cancel and dismiss write nothing.
 */
@Composable
fun HiddenSettingsDialog(onClose: () -> Unit) {
    var url by remember { mutableStateOf(App.prefs.serverUrl) }
    var fake by remember { mutableStateOf(App.prefs.fakeMode) }
    var err by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Configurações") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it.trim(); err = "" },
                    label = { Text("Servidor (URL base até /api)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    colors = fieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Highlighted only when the field exactly equals the constant, so a trailing
                    // slash or other edit clears the selection.
                    ChoiceButton(
                        text = "Produção",
                        selected = url == Prefs.URL_PROD,
                        onClick = { url = Prefs.URL_PROD },
                        modifier = Modifier.weight(1f),
                    )
                    ChoiceButton(
                        text = "Rede interna",
                        selected = url == Prefs.URL_INTERNA,
                        onClick = { url = Prefs.URL_INTERNA },
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Modo demonstração", color = PC.text, fontSize = 17.sp)
                        Text("Roteiro fictício, nada vai ao servidor.", color = PC.textDim, fontSize = 13.sp)
                    }
                    Switch(checked = fake, onCheckedChange = { fake = it })
                }
                if (err.isNotBlank()) Text(err, color = PC.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (!(url.startsWith("https://") || url.startsWith(Prefs.URL_INTERNA))) {
                    err = "Use https:// (ou ${Prefs.URL_INTERNA} na rede interna)."
                    return@TextButton
                }
                val changed = fake != App.prefs.fakeMode || url.trimEnd('/') != App.prefs.serverUrl
                App.prefs.serverUrl = url
                App.prefs.fakeMode = fake
                if (changed && App.prefs.loggedIn) App.prefs.clearSession()
                onClose()
            }) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancelar") } },
        containerColor = PC.surface,
    )
}
