/*
 * Builds an update banner whose text and colour depend on u.obrigatoria, with any non-blank
 * updStatus added on a new line. Its button asks for install permission when Updater.canInstall is
 * false, and otherwise runs the install in scope.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.calvenex.rota.data.UpdateInfo
import br.com.calvenex.rota.update.Updater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.updateCard(u: UpdateInfo, ctx: Context, scope: CoroutineScope, updStatus: String, onMsg: (String) -> Unit) {
    // Example: a non-mandatory update named 2.1 with a blank status reads only "Nova versão 2.1
    // disponível."
    val s = (if (u.obrigatoria)
        "Atualização OBRIGATÓRIA: versão ${u.nome}. Atualize assim que puder."
    else
        "Nova versão ${u.nome} disponível."
    ) + (if (updStatus.isNotBlank()) "\n$updStatus" else "")
    Banner(s, if (u.obrigatoria) PC.warning else PC.primary,
        "Atualizar agora",
        {
        if (!Updater.canInstall(ctx)) {
            Toast.makeText(ctx, "Permita instalar atualizações do Prime Rota e volte.", Toast.LENGTH_LONG).show()
            // runCatching catches any exception from startActivity, so a click never crashes when
            // the settings screen cannot open.
            runCatching { ctx.startActivity(Updater.unknownSourcesIntent(ctx)) }
        } else {
            scope.launch {
                // The install runs on the IO dispatcher. A non-null result is an error text, and
                // it is shown through onMsg.
                val err = withContext(Dispatchers.IO) { Updater.userInstall(ctx.applicationContext) }
                if (err != null) onMsg(err)
            }
        }
    })
}
