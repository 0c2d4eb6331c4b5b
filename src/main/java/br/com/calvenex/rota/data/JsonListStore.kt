package br.com.calvenex.rota.data

import br.com.calvenex.rota.util.AppLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Lista JSON no armazenamento interno,
 * com toda leitura/escrita/atualização serializada por um lock. Assim evito lost update quando dois
 * threads mexem na fila ao mesmo tempo.
 *
 * Gravo em arquivo temporário e depois faço rename para substituir o arquivo original. Além disso,
 * o conteúdo válido fica em cache para não reler o arquivo inteiro a cada operação.
 *
 * [maxItems]/[trimOldest] limitam a fila; padrão = ilimitado. [log] é injetável. Se o arquivo
 * estiver corrompido no load, ele é preservado em ".corrupt-<ts>" e tento recuperar o que der.
 */
class JsonListStore(
    dir: File,
    name: String,
    private val maxItems: Int = Int.MAX_VALUE,
    private val trimOldest: Boolean = false,
    private val log: (String, Throwable?) -> Unit = { m, t -> AppLog.w(m, t) },
) {
    private val file = File(dir, "$name.json")
    private val tmp = File(dir, "$name.json.tmp")

    // Todo read/write/update da fila passa por este lock
    private val lock = Any()

    // Conteúdo válido em cache; null = ler do disco no próximo load
    private var cache: List<JSONObject>? = null

    // Fila em memória = perda nunca silenciosa se o arquivo não puder gravar
    private val pending = mutableListOf<JSONObject>()

    init {
        dir.mkdirs()
    }

    private fun parse(f: File): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        val arr = JSONArray(f.readText())
        // optJSONObject returns null for entries that are not objects, so nulls, numbers or
        // strings in the array are dropped silently.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
        return list
    }

    private fun load(): List<JSONObject> {
        cache?.let { return it }
        var data: List<JSONObject> = emptyList()
        if (file.exists()) {
            // A parse failure goes to recoverCorrupt, so a damaged file still yields whatever
            // objects can be salvaged.
            data = runCatching { parse(file) }
                .getOrElse { recoverCorrupt(it) }
        } else if (tmp.exists()) {
            runCatching { data = parse(tmp) }
                .onFailure { log("Temporário ${tmp.name} inválido, ignorado", it) }
        }
        // Even an empty result is cached, so a file that fails to parse is not reread on every
        // call.
        cache = data
        return data
    }

    // Preserva o corrompido em ".corrupt-<ts>" (serve de evidência) e devolve o que der pra recuperar
    private fun recoverCorrupt(cause: Throwable): List<JSONObject> {
        // The raw text is read before the rename, because afterwards the file is no longer at this
        // path.
        val raw = runCatching { file.readText() }.getOrDefault("")
        val corrupt = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
        val preserved = runCatching { file.renameTo(corrupt) }.getOrDefault(false)
        // fallback se renameTo falhar (NIO com REPLACE_EXISTING)
            || runCatching {
            Files.copy(file.toPath(), corrupt.toPath(), StandardCopyOption.REPLACE_EXISTING); true
        }.getOrDefault(false)
        val recovered = lenientParse(raw)
        log("Fila ${file.name} corrompida; arquivo preservado em ${if (preserved) corrupt.name else file.name}; ${recovered.size} item(ns) recuperado(s)", cause)
        // reescreve o arquivo principal já limpo para as próximas execuções carregarem direto
        if (recovered.isNotEmpty() && preserved && !writeFile(recovered)) {
            log("Itens recuperados de ${file.name} ficaram só em memória", null)
        }
        return recovered
    }

    // Gravo a lista inteira em arquivo temporário e troco pelo principal com rename
    // (tento ATOMIC_MOVE; o try/catch cai no rename comum quando o filesystem não dá suporte).
    private fun writeFile(list: List<JSONObject>): Boolean = try {
        val arr = JSONArray().apply { list.forEach { put(it) } }
        // use fecha o descritor depois do sync().
        FileOutputStream(tmp).use { fos ->
            fos.write(arr.toString().toByteArray(Charsets.UTF_8))
            fos.flush()
            // Syncing before the move means the rename never exposes content that is not yet on
            // storage.
            fos.fd.sync() // confirma o conteúdo no storage antes do rename
        }
        try {
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Throwable) {
            // If the plain rename also fails, the original error is rethrown, so the catch below
            // logs it and returns false.
            if (!tmp.renameTo(file)) throw e
        }
        true
    } catch (t: Throwable) {
        log("Falha gravando fila ${file.name} (dados mantidos em memória e no arquivo anterior)", t); false
    }

    private fun trim(list: MutableList<JSONObject>) {
        // The cap only applies with trimOldest. Otherwise the list grows past maxItems.
        if (trimOldest && list.size > maxItems) {
            val excess = list.size - maxItems
            // Oldest first: with maxItems 100 and 103 items, excess is 3 and indices 0 to 2 are
            // removed.
            list.subList(0, excess).clear()
            log("Fila ${file.name} no limite: $excess item(ns) mais antigo(s) descartado(s)", null)
        }
    }

    // Monta a lista (base, depois pending, depois [extra]), tenta gravar e só promove pro cache se conseguir.
    // Se falhar, cache e pending ficam como estavam, assim o arquivo anterior segue sendo a fonte de verdade
    private fun commit(base: List<JSONObject>, pendingNow: List<JSONObject>,
                       extra: List<JSONObject>): Boolean {
        // Base, then pending, then extra keeps insertion order, since pending items are older than
        // the new one.
        val list = ArrayList<JSONObject>(base.size + pendingNow.size + extra.size).apply {
            addAll(base); addAll(pendingNow); addAll(extra)
        }
        // Trimming before the write means disk and cache never hold more than maxItems when
        // trimOldest is set.
        trim(list)
        if (!writeFile(list)) return false
        cache = list
        pending.clear()
        return true
    }

    /**
     * Acrescenta [o]. Tento gravar na hora e só devolvo true se a gravação pegou.
     * Se falhar, guardo em memória (pending) e a próxima escrita bem-sucedida já leva junto pra fila.
     */
    fun add(o: JSONObject): Boolean = synchronized(lock) {
        val ok = commit(load(), pending.toMutableList(), listOf(o))
        if (!ok) {
            pending.add(o)
            // limita também a fila em memória
            if (trimOldest && pending.size > maxItems) pending.subList(0, pending.size - maxItems).clear()
        }
        ok
    }

    /** Força uma gravação da fila em memória (itens que falharam). true quando está tudo gravado em disco. */
    fun flushPending(): Boolean = synchronized(lock) {
        // With nothing pending this returns true and writes nothing.
        if (pending.isEmpty()) true else commit(load(), pending.toMutableList(), emptyList())
    }

    fun pendingCount(): Int = synchronized(lock) { pending.size }

    /** Cópias de até [n] itens, para ler/renderizar sem mutar o cache.
     *  Inclui itens pendentes em memória (contagem e dados batem com [count]). */
    fun snapshot(n: Int = Int.MAX_VALUE): List<JSONObject> = synchronized(lock) {
        (load().asSequence() + pending.asSequence()).take(n).map { JSONObject(it.toString()) }.toList()
    }

    fun count(): Int = synchronized(lock) { load().size + pending.size }

    /** Apago tudo que casar com [pred], no arquivo e nos itens em memória, e gravo.
     *  false se a gravação falhou. */
    fun removeWhere(pred: (JSONObject) -> Boolean): Boolean = synchronized(lock) {
        val cur = load()
        val kept = cur.filterNot(pred).toMutableList()
        val keptPending = pending.filterNot(pred).toMutableList()
        // When nothing matched, it returns true without writing.
        if (kept.size == cur.size && keptPending.size == pending.size) true
        else commit(kept, keptPending, emptyList())
    }

    fun removeSent(sent: List<JSONObject>, key: (JSONObject) -> String = { it.toString() }): Boolean {
        synchronized(lock) {
            // An empty list removes nothing and returns true without touching the disk.
            if (sent.isEmpty()) return true
            val sentKeys = sent.mapTo(HashSet(), key)
            val cur = load()
            // Every item with a matching key is removed, not just one, so duplicates all go.
            val kept = cur.filterNot { key(it) in sentKeys }.toMutableList()
            val keptPending = pending.filterNot { key(it) in sentKeys }.toMutableList()
            if (kept.size == cur.size && keptPending.size == pending.size) return true
            return commit(kept, keptPending, emptyList())
        }
    }

    /**
     * Apago estes itens, com base na serialização exata de cada JSONObject.
     */
    fun removeExact(sent: List<JSONObject>): Boolean = removeSent(sent)

    /**
     * Aplico [change] numa cópia de cada item que casar com [pred] e regravo (cache + pending).
     * Retorna false se a gravação falhou; nesse caso nada é alterado.
     */
    fun update(pred: (JSONObject) -> Boolean, change: (JSONObject) -> Unit): Boolean = synchronized(lock) {
        var changed = false
        fun mapUpdated(list: List<JSONObject>) = list.map { o ->
            if (pred(o)) {
                changed = true
                // change runs on a copy, so a failed commit leaves cached and pending objects
                // untouched.
                JSONObject(o.toString()).also(change)
            } else o
        }
        val newCache = mapUpdated(load())
        val newPending = mapUpdated(pending)
        // changed reflects a pred match, not an actual difference, so a no-op change still
        // rewrites the file.
        if (!changed) true else commit(newCache, newPending, emptyList())
    }

    /** (teste) Recarrego o arquivo do zero, igual a uma execução nova, pra conferir o conteúdo gravado. */
    internal fun reloadForTest() = synchronized(lock) { cache = null }

    companion object {
        /**
         * Leio um JSON array "frouxo": acho o primeiro '[' e vou fazendo parse objeto por objeto
         * com JSONObject(string), o que ignora vírgula sobrando, ruído ou lixo entre os objetos.
         * Assim, uma gravação parcial não apaga a fila nem os itens que deram certo antes.
         * Faço o scan respeitando string/escape pra não bater numa chave { ou } que vem dentro de um campo de texto.
         */
        fun lenientParse(text: String): List<JSONObject> {
            val out = mutableListOf<JSONObject>()
            // Anything before the first '[' is ignored. Without one the result is empty.
            var i = text.indexOf('[')
            if (i < 0) return out
            i++
            val n = text.length
            while (i < n) {
                // Characters between objects, such as commas or noise, are skipped.
                if (text[i] != '{') { i++; continue }
                // Only braces are counted, so nested objects stay inside the top-level one and are
                // not returned separately.
                var j = i; var depth = 0; var inStr = false; var esc = false
                var end = -1
                while (j < n) {
                    val c = text[j]
                    if (inStr) {
                        if (esc) esc = false
                        else if (c == '\\') esc = true
                        else if (c == '"') inStr = false
                    } else when (c) {
                        '"' -> inStr = true
                        '{' -> depth++
                        '}' -> { depth--; if (depth == 0) { end = j; break } }
                    }
                    j++
                }
                // For example, the text [{"a":1},{"b": yields only the first object.
                if (end < 0) break // objeto truncado no final: paro
                // A malformed object is skipped and scanning resumes after its closing brace.
                runCatching { JSONObject(text.substring(i, end + 1)) }.getOrNull()?.let(out::add)
                i = end + 1
            }
            return out
        }
    }
}
