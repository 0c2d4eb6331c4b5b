package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.calvenex.rota.data.Ocorrencias

internal class OcorrenciaTipoContent(private val tipo: String, private val onPick: (String) -> Unit) {
@Composable
    fun ColumnScope.Content() {
        Label("TIPO")
        // Two choices per row; an odd count leaves one item in the last row. For example, 5 types
        // give rows of 2, 2 and 1.
        Ocorrencias.all.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 3.dp)) {
                // Each entry splits into a code and a label. Tapping hands the code to onPick, and
                // a button shows as selected when its code matches.
                row.forEach { (t, l) ->
                    ChoiceButton(l, tipo == t, Modifier.weight(1f)) { onPick(t) }
                }
                // keep the last row's single item from stretching
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

}
