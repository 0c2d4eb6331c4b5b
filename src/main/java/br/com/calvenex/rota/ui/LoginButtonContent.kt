/*
 * Renders the button that turns on biometric sign-in and then signs the user in. On click it
 * stores the credentials through BiometricLogin.save and then hands control to the caller's finish
 * callback along with a message. The saving flag disables the button while a save is running, and
 * it is cleared before finish runs.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import br.com.calvenex.rota.auth.BiometricLogin
import br.com.calvenex.rota.auth.Creds

/** Salva as credenciais para o login por biometria e então conclui a entrada. */
@Composable
internal fun LoginButtonContent(
    activity: FragmentActivity?,
    ctx: Context,
    onLoggedIn: () -> Unit,
    c: Creds,
    saving: MutableState<Boolean>,
    offer: MutableState<Creds?>,
    finish: (onLoggedIn: () -> Unit, offer: MutableState<Creds?>, ctx: Context, msg: String?) -> Unit,
) {
    TextButton(
        enabled = !saving.value,
        onClick = remember(activity, ctx, onLoggedIn, c) {
            {
                // Sem FragmentActivity não há como pedir a biometria: conclui sem salvar.
                if (activity == null) finish(onLoggedIn, offer, ctx, null)
                else {
                    // Set before the save starts, so the button is disabled and a second tap
                    // cannot start another save.
                    saving.value = true
                    BiometricLogin.save(activity, c) { err ->
                        saving.value = false
                        // A null err means the save succeeded, so the confirmation text is passed;
                        // otherwise the error text becomes the message.
                        finish(onLoggedIn, offer, ctx,
                            err ?: "Pronto! Da próxima vez, entre com a digital ou o rosto.")
                    }
                }
            }
        },
    ) { Text("Ativar e entrar") }
}
