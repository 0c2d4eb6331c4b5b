/*
 * Draws a route's title as one lazy list item, in bold 17 sp text in the primary colour.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.calvenex.rota.data.Roteiro

@Composable
internal fun LazyItemScope.roteiroHeader(r: Roteiro) {
    // The 6 dp top padding leaves a gap between this title and whatever precedes it.
    Text(r.titulo, Modifier.padding(top = 6.dp), color = PC.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
