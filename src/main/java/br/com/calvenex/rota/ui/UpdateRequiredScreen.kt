/*
 * Shows a blocking screen until a required app update is installed, and holds the helper that runs
 * the download and install with automatic retries. The composable reads status, progress and sync
 * version from LiveState flows. It keeps four local states (job, working, error, permission wait)
 * and passes them to startUpdate, which changes them as the update moves on. If install permission
 * is missing, startUpdate opens the system settings screen and marks the wait. The LaunchedEffect
 * keyed on refreshKey resumes the update once the key changes and permission exists. The event and
 * media queues are only counted, never changed.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.update.UpdateGate
import br.com.calvenex.rota.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela mostrada quando há versão mínima obrigatória.
 *
 * Não mexe na fila (events/fotos...): tudo fica guardado e segue depois de atualizar.
 * Só oferecemos baixar/instalar e (se houver) “Ligar para o escritório”.
 */
@Composable
fun UpdateRequiredScreen(req: UpdateGate.Required, refreshKey: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by LiveState.updateStatus.collectAsState()
    val progress by LiveState.updateProgress.collectAsState()
    val syncVersion by LiveState.syncVersion.collectAsState()

    // Holds the running update coroutine so startUpdate can ignore further taps while it is still
    // active.
    val jobState = remember { mutableStateOf<Job?>(null) }
    val workingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    // True from the moment the settings screen is opened until the update resumes or fails to open
    // it. While true, the error text uses the warning colour and the button keeps "Atualizar
    // agora" instead of "Tentar de novo".
    val permissionWaitState = remember { mutableStateOf(false) }

    // Pendências na fila (events + media ainda não enviados) — exibidas como reforço
    // ("nada se perde"). Recomputa ao mudar o syncVersion.
    val pending = remember(syncVersion) {
        // If either count throws, pending falls back to 0, which selects the generic reassurance
        // text instead of the numbered one.
        runCatching { Queues.events.count() + Queues.media.count() }.getOrDefault(0)
    }
    // Read once for the life of this composition, since remember has no key. A missing day, a
    // missing config or an exception gives an empty string, which hides the call button.
    val phone = remember { runCatching { Repo.dia()?.config?.telefoneEscritorio }.getOrNull().orEmpty() }

    // Quando refreshKey muda e a permissão de instalação agora existe,
    // já segue instalando sem o motorista precisar tocar de novo.
    LaunchedEffect(refreshKey) {
        // Resumes only when this screen had sent the driver to settings. A refreshKey change with
        // no pending wait, or with permission still missing, does nothing.
        if (permissionWaitState.value && Updater.canInstall(context)) {
            startUpdate(context, scope, jobState, errorState, permissionWaitState, workingState)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Logo(88.dp)
        Spacer(Modifier.height(20.dp))

        Text(
            "Atualização obrigatória",
            color = PC.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))

        // A blank server message falls back to UpdateGate.DEFAULT_MSG.
        val msg = req.msg.ifBlank { UpdateGate.DEFAULT_MSG }
        Text(
            msg,
            color = PC.text,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))

        // Versões: instalada × nova (ou o mínimo exigido, quando não há versão nova publicada)
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                "Versão instalada: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                color = PC.textDim,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(4.dp))
            // A codigo of 0 or less counts as "no version published", so only the minimum is
            // shown, e.g. minimo 42 gives "mínimo 42". With codigo 57 and a blank nome, the text
            // reads "nova (57)".
            val info = req.info.takeIf { it.codigo > 0 }
            val nova = if (info != null) {
                val nome = info.nome.ifBlank { "nova" }
                "$nome (${info.codigo})"
            } else {
                "mínimo ${req.minimo}"
            }
            Text(
                "Versão nova: $nova",
                color = PC.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(24.dp))

        // Botão principal: baixar e instalar
        BigButton(
            when {
                // Order matters: working always wins, then a real failure asks for a retry. An
                // error set during the permission wait is an instruction, not a failure, so it
                // keeps the normal label.
                workingState.value -> "Atualizando…"
                errorState.value.isNotBlank() && !permissionWaitState.value -> "Tentar de novo"
                else -> "Atualizar agora"
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !workingState.value,
            height = 76.dp,
            onClick = { startUpdate(context, scope, jobState, errorState, permissionWaitState, workingState) },
        )
        Spacer(Modifier.height(16.dp))

        // Progresso do download (0..1 quando conhecido; senão indeterminado enquanto trabalha)
        val p = progress
        // A null or negative progress means the size is unknown. The determinate bar takes
        // precedence, and the indeterminate one appears only while working.
        if (p != null && p >= 0f) {
            LinearProgressIndicator(
                progress = { p },
                modifier = Modifier.fillMaxWidth(),
                color = PC.primary,
                trackColor = PC.border,
            )
        } else if (workingState.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = PC.primary,
                trackColor = PC.border,
            )
        }

        // Status is shown while working, or when idle with no error. When idle with an error, it
        // is hidden so only the error text appears below the button.
        if (workingState.value && status.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(status, color = PC.textDim, fontSize = 16.sp, textAlign = TextAlign.Center)
        } else if (!workingState.value && errorState.value.isBlank() && status.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(status, color = PC.textDim, fontSize = 16.sp, textAlign = TextAlign.Center)
        }
        // Shows either the permission instruction (warning colour) or the final failure after
        // retries ran out (error colour).
        if (errorState.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                errorState.value,
                color = if (permissionWaitState.value) PC.warning else PC.error,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(24.dp))

        // Reforço "nada se perde"
        val reforco = if (pending > 0) {
            "$pending registro(s) guardado(s) no celular. Nada se perde: vai tudo depois da atualização."
        } else {
            "Suas entregas, fotos e o caminho ficam guardados no celular e vão depois da atualização."
        }
        // With pending 3 this reads "3 registro(s) guardado(s)…". A count of 0 uses the generic
        // sentence.
        Text(reforco, color = PC.textDim, fontSize = 15.sp, textAlign = TextAlign.Center)

        // Telefone do escritório — só se existir na config do dia
        if (phone.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            // Only rendered when the day config supplied a non-blank office phone. The tap passes
            // that number to dial.
            OutlineBigButton(
                "Ligar para o escritório",
                modifier = Modifier.fillMaxWidth(),
                onClick = { dial(context, phone) },
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Inicia o update via [UpdateBlock.installNow]. Sem permissão de instalação, abre a tela
 * de instalar apps desconhecidos e marca para seguir assim que voltar.
 */
private fun startUpdate(
    context: Context,
    scope: CoroutineScope,
    jobState: MutableState<Job?>,
    errorState: MutableState<String>,
    permissionWaitState: MutableState<Boolean>,
    workingState: MutableState<Boolean>,
) {
    // Only an active job blocks a new start. A finished or cancelled job is replaced by the next
    // launch.
    jobState.value?.takeIf { it.isActive }?.let { return } // já em andamento
    errorState.value = ""

    // Checks permission before any download, so nothing is fetched that could not be installed.
    // The LaunchedEffect picks the flow up again after the driver returns.
    if (!Updater.canInstall(context)) {
        permissionWaitState.value = true
        errorState.value = "Permita \"Instalar apps desconhecidos\" para o Prime Rota e volte para esta tela."
        // If the settings screen cannot be started, the wait flag is cleared and the message
        // switches to manual navigation steps. The early return then leaves the update not
        // started.
        runCatching { context.startActivity(Updater.unknownSourcesIntent(context)) }
            .onFailure {
                permissionWaitState.value = false
                errorState.value = "Abra Configurações > Apps > Prime Rota > Instalar apps desconhecidos e permita."
            }
        return
    }
    permissionWaitState.value = false
    // Launched in the composable's remembered scope, so it is cancelled when the screen leaves
    // composition.
    jobState.value = scope.launch {
        workingState.value = true
        try {
            // Primeira tentativa + re-tentativas automáticas enquanto autoRetryDelayMs der um atraso.
            var msg: String? = withContext(Dispatchers.IO) {
                // A null result counts as success and ends the retry loop. Any exception becomes a
                // message naming its class, so the loop always has text to show.
                runCatching { UpdateBlock.installNow(context.applicationContext) }
                    .getOrElse { "Erro ao atualizar (${it.javaClass.simpleName})." }
            }
            var attempt = 0
            // attempt starts at 1 for the first retry. The loop continues while autoRetryDelayMs
            // returns a delay, e.g. 5000 ms shows "… Nova tentativa em 5 s…". Integer division
            // shows 1500 ms as 1 s.
            while (msg != null) {
                attempt++
                val delayMs = UpdateGate.autoRetryDelayMs(attempt)
                if (delayMs == null) {
                    // Only the last failure reaches errorState, once retries are exhausted.
                    // Earlier failures appear only in the status line.
                    errorState.value = msg
                    break
                }
                // avisa que vai tentar de novo
                LiveState.updateStatus.value = "$msg Nova tentativa em ${delayMs / 1000} s…"
                delay(delayMs)
                msg = withContext(Dispatchers.IO) {
                    runCatching { UpdateBlock.installNow(context.applicationContext) }
                        .getOrElse { "Erro ao atualizar (${it.javaClass.simpleName})." }
                }
            }
        } finally {
            // Runs on success, on final failure and on cancellation, so the button is always
            // re-enabled when the job ends.
            workingState.value = false
        }
    }
}
