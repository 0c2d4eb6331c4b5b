package br.com.calvenex.rota.ui

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.calvenex.rota.data.Parada

@Composable
internal fun LazyItemScope.nextStopCard(next: Parada, ctx: Context, nav: (Scr) -> Unit) {
    // The warning colour sets the next-stop card apart from the other items.
    // HomeNextStopCard renders what is inside the card.
    Card(Modifier.fillMaxWidth(), PC.warning) { HomeNextStopCard(next, ctx, nav)(this) }
}
