/*
 * Defines the app's Material 3 theme: a dark color scheme, type scale and shape set built from PC
 * colors, which PrimeTheme applies to its content.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Secondary uses the success color and tertiary the warning color. The surface variant and the
 * lower containers reuse the surface color, while the highest container uses the border color.
 */
private val scheme = darkColorScheme(
    primary = PC.primary,
    onPrimary = PC.onPrimary,
    secondary = PC.success,
    onSecondary = PC.onPrimary,
    tertiary = PC.warning,
    background = PC.bg,
    onBackground = PC.text,
    surface = PC.surface,
    onSurface = PC.text,
    surfaceVariant = PC.surface,
    onSurfaceVariant = PC.textDim,
    error = PC.error,
    onError = PC.onPrimary,
    outline = PC.border,
    surfaceContainer = PC.surface,
    surfaceContainerHigh = PC.surface,
    surfaceContainerHighest = PC.border
)

/**
 * labelLarge sets no color, so button text takes the content color supplied by its container.
 */
private val typo = Typography(
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, color = PC.text),
    titleLarge    = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = PC.text),
    titleMedium   = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = PC.text),
    bodyLarge     = TextStyle(fontSize = 17.sp, color = PC.text),
    bodyMedium    = TextStyle(fontSize = 16.sp, color = PC.text),
    bodySmall     = TextStyle(fontSize = 14.sp, color = PC.textDim),
    labelLarge    = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
)

/**
 * Medium and large both round to 16 dp, and only small differs at 12 dp.
 */
private val shapes = Shapes(
    small  = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large  = RoundedCornerShape(16.dp)
)

@Composable
fun PrimeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = scheme,
        typography = typo,
        shapes = shapes,
        content = content
    )
}
