package br.com.calvenex.rota.sync

/**
 * Aplicação de um comando vindo do servidor com confirmação atrasada:
 * executa o comando e só depois confirma com `comando_ok`. Se `ack` não
 * conseguir gravar, não há `markHandled`, e o id volta na próxima leitura do
 * comando.
 *
 * Comandos desconhecidos não são executados, mas são confirmados para não
 * ficarem repetindo para sempre. `comando_ok` não promete execução, apenas
 * que o comando foi lido.
 */
object CommandAck {

    /**
     * Anything outside this set is acknowledged without running, so a new command needs its name
     * added here before `execute` ever sees it.
     */
    val KNOWN = setOf("silenciar", "destravar", "atualizar",
                      "recarregar_roteiro", "sair", "liberar_aparelho")

    /** Sinaliza que o comando foi aceito, mas só fica pronto depois de uma
     * troca de versão ou de outra ação assíncrona. Não será marcado como
     * tratado e entrará na próxima rodada da fila. */
    class Deferred(msg: String) : Exception(msg)

    enum class Outcome { SKIPPED, ACKED, UNKNOWN_ACKED, FAILED, DEFERRED }

    fun handle(
        id: String,
        cmd: String,
        isHandled: (String) -> Boolean,
        execute: (String) -> Unit,
        ack: (String, String) -> Boolean,
        markHandled: (String) -> Unit,
        log: (String, Throwable?) -> Unit
    ): Outcome {
        // A blank id can be neither acknowledged nor marked. An id already marked returns here
        // before `execute`, so a resent id does not run twice.
        if (id.isBlank() || isHandled(id)) return Outcome.SKIPPED
        if (cmd !in KNOWN) {
            log("comando desconhecido '$cmd' (id $id): confirmado sem executar", null)
            if (!ack(id, cmd)) {
                // Sem comando_ok no disco não dá `markHandled`, para a fila
                // reenviar o id; senão o desconhecido ficaria sem recibo.
                log("comando_ok de '$cmd' (id $id) não gravado no disco; fica para nova tentativa", null)
                return Outcome.FAILED
            }
            markHandled(id)
            return Outcome.UNKNOWN_ACKED
        }
        try {
            execute(cmd)
        } catch (deferred: Deferred) {
            // Não é erro nem sucesso.
            log("comando $cmd (id $id): ${deferred.message}; confirmação adiada", null)
            // Returns before `ack` and `markHandled`, so the id stays unhandled and comes back in
            // the next read.
            return Outcome.DEFERRED
        } catch (e: Throwable) {
            // Sem marcar: fica para a próxima consulta.
            log("comando $cmd (id $id) falhou; fica para nova tentativa", e)
            return Outcome.FAILED
        }
        // `execute` has already run at this point. If the write fails, the id stays unhandled and
        // the command runs again when it returns.
        if (!ack(id, cmd)) {
            log("comando_ok de $cmd (id $id) não gravado no disco; fica para nova tentativa", null)
            return Outcome.FAILED
        }
        markHandled(id)
        return Outcome.ACKED
    }
}
