package br.com.calvenex.rota

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.Instant

/** Drives the Compose windows on screen (activities, dialogs) through their semantics trees. */
class Ui {
    // Frames come on the clock's vsync, as on a phone, only as the clock advances: an open popup
    // asks for a frame on every frame and would otherwise never let the looper go idle.
    init { ShadowChoreographer.setPaused(true) }

    private fun root(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
    }

    fun nodes(): List<SemanticsNode> = windows().flatMap { w ->
        root(w)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { AnnotatedString(it) })
            .map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Runs the main looper (frames, coroutines) and gives background threads time, until [cond]. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // Wall-clock time: System.currentTimeMillis follows Robolectric's clock here.
        val end = Instant.now().toEpochMilli() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (Instant.now().toEpochMilli() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil("\"$text\"", timeoutMs) { has(text) }

    /** The clickable node holding [text] (itself or its nearest clickable ancestor). */
    private fun clickable(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>, index: Int = 0): SemanticsNode {
        waitFor(text)
        return nodes().filter { n -> n.texts().any { it == text } }.mapNotNull { node ->
            var n: SemanticsNode? = node
            while (n != null && action !in n.config) n = n.parent
            n
        }.getOrNull(index) ?: error("\"$text\" #$index has no ${action.name}")
    }

    /** Clicks the [index]th control labelled [text]. */
    fun click(text: String, index: Int = 0) {
        clickable(text, SemanticsActions.OnClick, index).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Flips the [index]th switch or checkbox on screen. */
    fun toggle(index: Int = 0) {
        nodes().filter { SemanticsProperties.ToggleableState in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun longClick(text: String) {
        clickable(text, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        clickable(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Logs in by hand and, on first access, leaves the permissions screen for Home. */
    fun login(placa: String = "ABC1D23", senha: String = "rota123") {
        type("Placa do caminhão", placa)
        type("Senha do dia", senha)
        click("Entrar")
        toHome()
    }

    /** After a login: past the permissions screen (shown while location is not precise) to Home. */
    fun toHome() {
        waitUntil("Home") { has("Permissões do celular") || has("PRÓXIMA PARADA") }
        if (has("Continuar sem localização")) click("Continuar sem localização")
        else if (has("Permissões do celular")) click("Continuar")
        waitFor("PRÓXIMA PARADA")
    }

    private fun SemanticsNode.allTexts(): List<String> = texts() + children.flatMap { it.allTexts() }

    /** Opens Home's menu (the one button without a label) and picks [item]. */
    fun menu(item: String) {
        nodes().first { n -> SemanticsActions.OnClick in n.config && n.allTexts().isEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        click(item)
    }

    fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }
}
