/*
 * Builds one accessible status line from the last sync time, the count of unsent events and any
 * sync error, colouring it as a warning when an error exists.
 */
package br.com.calvenex.rota.ui

import android.text.format.DateUtils

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.syncStatusCard(
  syncErr: String,
  lastSync: Long,
  pendEvents: Int
) {
  // Example: lastSync 0, pendEvents 3 and a blank error give "Ainda não sincronizou • 3 aguardando
  // envio".
  val msg = buildString {
    // lastSync is treated as epoch milliseconds; zero or negative means never synced.
    append(
      if (lastSync > 0) {
        "Última sincronização: ${DateUtils.getRelativeTimeSpanString(lastSync)}"
      } else {
        "Ainda não sincronizou"
      }
    )
    if (pendEvents > 0) append(" • $pendEvents aguardando envio")
    // The error goes on its own line, and blank errors are skipped.
    if (syncErr.isNotBlank()) append("\n$syncErr")
  }
  // contentDescription repeats the full text so screen readers announce it as one message.
  Text(
    text = msg,
    modifier = Modifier.semantics { contentDescription = msg },
    color = if (syncErr.isNotBlank()) PC.warning else PC.textDim,
    fontSize = 14.sp
  )
}
