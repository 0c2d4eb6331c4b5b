/*
 * Shared Compose pieces that the screens build from. Most of them are rounded shapes painted with
 * PC colours. They nest inside one another: banners and yes/no questions are drawn inside Card, a
 * banner's action is an outlined button, and a choice option switches between the filled and the
 * outlined button as it is selected or not. Status chips take their colour from MapStyle through
 * statusColor, so a chip matches its stop's pin on the map.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.R
import br.com.calvenex.rota.core.MapStyle
import br.com.calvenex.rota.data.Status

// Peças visuais comuns às telas (paleta PC, cantos do Theme.kt).

@Composable
fun Card(modifier: Modifier = Modifier, borderColor: Color = PC.border, content: @Composable ColumnScope.() -> Unit) {
    // Background and border use the same 16dp shape, so the fill does not spill past the rounded
    // outline. Padding comes after both, so the content sits 16dp inside the border.
    Column(
        modifier.background(PC.surface, RoundedCornerShape(16.dp))
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}

/** Aviso colorido; com [cta], um botão de ação embaixo. */
@Composable
fun Banner(text: String, color: Color, cta: String? = null, onClick: (() -> Unit)? = null) {
    // The card's border takes the banner colour, so the outline matches the text.
    Card(Modifier.fillMaxWidth(), color) {
        Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The button appears only when cta and onClick are both given. A cta without a handler
        // shows no button.
        if (cta != null && onClick != null) {
            OutlineBigButton(cta, Modifier.fillMaxWidth().padding(top = 10.dp), color, onClick)
        }
    }
}

/**
 * The minimum height is the larger of height and minHeight. By default both are 56dp. With height
 * 52 and minHeight 64 the minimum is 64. It is only a minimum, so long text can make the button
 * taller. When disabled, it uses PC.border and PC.textDim whatever color is passed.
 */
@Composable
fun BigButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = PC.primary,
    textColor: Color = PC.onPrimary,
    enabled: Boolean = true,
    height: Dp = 56.dp,
    minHeight: Dp = height,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = maxOf(height, minHeight)),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color, contentColor = textColor,
            disabledContainerColor = PC.border, disabledContentColor = PC.textDim,
        ),
    ) { Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/**
 * Text and 1.5dp border share one colour, and the minimum height is 52dp. There is no enabled
 * parameter, so it is always clickable.
 */
@Composable
fun OutlineBigButton(text: String, modifier: Modifier = Modifier, color: Color = PC.primary, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.5.dp, color),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

/**
 * Small bold dimmed caption with a 6dp gap below it.
 */
@Composable
fun Label(text: String) {
    Text(text, Modifier.padding(bottom = 6.dp), color = PC.textDim, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Título da tela; com [onBack], uma seta de voltar à esquerda. */
@Composable
fun ScreenHeader(title: String, onBack: (() -> Unit)?) {
    // Without onBack, a 12dp box stands where the 56dp arrow would be, so the title still keeps
    // off the edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.size(56.dp)) { Text("←", color = PC.text, fontSize = 26.sp) }
        } else Box(Modifier.width(12.dp))
        Text(title, color = PC.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** Opção de escolha única: cheia quando marcada, contorno quando não. */
@Composable
fun ChoiceButton(text: String, selected: Boolean, modifier: Modifier = Modifier, color: Color = PC.primary, onClick: () -> Unit) {
    // The selected button uses height 52dp to match the outlined button's 52dp minimum, so
    // switching the selection does not change the height. When unselected, the color argument is
    // ignored and PC.textDim is used.
    if (selected) BigButton(text, modifier, color, PC.onPrimary, height = 52.dp, onClick = onClick)
    else OutlineBigButton(text, modifier, PC.textDim, onClick)
}

@Composable
fun TagChip(text: String, color: Color) {
    // Border first, then padding, so the 8dp by 3dp padding sits inside the 8dp-rounded outline.
    Text(
        text,
        Modifier.border(1.dp, color, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The label comes from Status.label, and the colour comes from statusColor on the same status
 * string.
 */
@Composable
fun StatusChip(status: String) = TagChip(Status.label(status), statusColor(status))

/** Cor do status, a mesma dos pinos do mapa. */
fun statusColor(status: String): Color = Color(MapStyle.stopColor(status))

/** Número da parada num círculo. */
@Composable
fun OrderBadge(n: Int, color: Color, size: Dp) {
    // The number's font size scales with the badge. A 40dp badge gets 40 × 0.42 = 16.8sp. The dp
    // value is reused as an sp number.
    Box(Modifier.size(size).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text("$n", color = PC.onPrimary, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Logo(size: Dp, modifier: Modifier = Modifier) {
    // The second argument is the content description that accessibility services read.
    Image(painterResource(R.drawable.ic_splash_logo), "Prime Rota", modifier.size(size))
}

/** Pergunta de sim ou não; null enquanto não respondida. */
@Composable
fun YesNo(question: String, value: Boolean?, onChange: (Boolean) -> Unit) {
    // The border is the warning colour while the question is unanswered (null) and neutral once
    // answered.
    Card(Modifier.fillMaxWidth(), if (value == null) PC.warning else PC.border) {
        Text(question, color = PC.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both options weigh 1f, so they split the row equally. A tap always reports a fixed
            // true or false, so once answered the value never goes back to null.
            ChoiceButton("Sim", value == true, Modifier.weight(1f)) { onChange(true) }
            ChoiceButton("Não", value == false, Modifier.weight(1f)) { onChange(false) }
        }
    }
}
