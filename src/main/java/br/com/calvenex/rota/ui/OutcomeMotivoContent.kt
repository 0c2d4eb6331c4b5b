package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.calvenex.rota.data.Motivos

internal class OutcomeMotivoContent(private val motivo: String, private val onPick: (String) -> Unit) {
@Composable
    fun ColumnScope.Content() {
        Label("MOTIVO (obrigatório)")
        // Each motivo gets a full-width button in the error colour. Tapping stores its code, not
        // its label, through onPick.
        Motivos.all.forEach { (code, label) ->
            ChoiceButton(label, motivo == code, Modifier.fillMaxWidth().padding(vertical = 3.dp), PC.error) { onPick(code) }
        }
    }

}
