/*
 * Draws the day's route on an osmdroid map inside Compose and provides a round button for
 * switching the map's light or dark theme. RouteMap creates one MapView per composition, forwards
 * lifecycle resume and pause to it, and hands every recomposition to render. render rebuilds all
 * overlays from scratch: the route line, the base marker, numbered stop pins, the user dot and the
 * credits. It refits the camera only when the day's key changes. A MapHolder remembered next to
 * the view carries state across renders: the last theme applied and the last fitted key. The
 * bitmap helpers paint marker icons in density-scaled pixels.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.Location

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import br.com.calvenex.rota.core.Geo
import br.com.calvenex.rota.core.MapStyle
import br.com.calvenex.rota.data.DiaRota

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

import kotlin.math.cos
import kotlin.math.sin

/** Fonte de tiles Carto, clara ou escura. */
private fun cartoSource(dark: Boolean): ITileSource =
    XYTileSource(
        MapStyle.tileSourceName(dark),
        1, 19, 256, ".png",
        MapStyle.tileBaseUrls(dark).toTypedArray(),
        MapStyle.ATTRIBUTION,
    )

/**
 * Mapa do dia, com tiles Carto claros ou escuros conforme [dark].
 *
 * - **Trajeto da rota**: polilinha calculada por `Geo.routeLine` a partir da base e das paradas.
 * - **Pinos numerados**: cor e destaque vindos de `MapStyle.pins`; a próxima parada é desenhada
 *   por cima. Tocar o pino chama [onStopClick].
 * - **Posição do usuário** e **créditos** OSM/CARTO.
 * - Ciclo de vida do MapView e a renderização isolados em `runCatching`.
 *
 * @param rota     bloco do dia; null = sem trajeto nem pinos de paradas.
 * @param statusOf retorna o status da parada.
 * @param nextCpvnid id da próxima parada; null = sem destaque.
 * @param location  posição atual do aparelho; null = sem camada "você está aqui".
 * @param onStopClick disparado com o `cpvnid` ao tocar um pino numerado.
 */
@Composable
fun RouteMap(
    rota: DiaRota?,
    statusOf: (Long) -> String,
    nextCpvnid: Long?,
    location: Location?,
    dark: Boolean,
    modifier: Modifier = Modifier,
    onStopClick: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The holder is remembered, so the same MapView survives recompositions; the factory below
    // only returns it and never builds a new one.
    val holder = remember {
        MapHolder(
            MapView(context).apply {
                setTileSource(cartoSource(dark = false)) // padrão; ajustado em render quando [dark] muda
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
                controller.setZoom(12.0)
                controller.setCenter(GeoPoint(-23.65, -46.53)) // centro inicial
                setTilesScaledToDpi(true)  // tiles nítidos em telas de alta densidade
                minZoomLevel = 4.0
                maxZoomLevel = 19.0
            },
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner removes the old observer and adds a fresh one;
    // disposal also detaches the map.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> runCatching { holder.map.onResume() }
                Lifecycle.Event.ON_PAUSE -> runCatching { holder.map.onPause() }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            runCatching { holder.map.onDetach() }
        }
    }

    // Every recomposition runs update, so render must be idempotent. It is, because it clears and
    // re-adds every overlay. runCatching keeps a rendering failure from crashing the composition.
    AndroidView(
        factory = { holder.map },
        modifier = modifier.semantics { contentDescription = "Mapa da rota com as paradas numeradas" },
        update = { map -> runCatching { render(context, holder, map, rota, statusOf, nextCpvnid, location, dark, onStopClick) } },
    )
}

private fun render(
    context: Context,
    holder: MapHolder,
    map: MapView,
    rota: DiaRota?,
    statusOf: (Long) -> String,
    nextCpvnid: Long?,
    location: Location?,
    dark: Boolean,
    onStopClick: (Long) -> Unit,
) {
    // The tile source is swapped only when the theme actually changes, so ordinary updates such as
    // a new location do not reload tiles.
    if (holder.dark != dark) {
        holder.dark = dark
        map.setTileSource(cartoSource(dark))
        // Fundo e linhas do placeholder de tile conforme o tema.
        map.overlayManager.tilesOverlay.loadingBackgroundColor =
            (if (dark) 0xFF1F2937 else 0xFFE5E7EB).toInt()
        map.overlayManager.tilesOverlay.loadingLineColor =
            (if (dark) 0xFF374151 else 0xFFD1D5DB).toInt()
    }
    // All overlays are dropped and re-added in order, and later additions draw on top: line, base,
    // pins, user dot, then credits.
    map.overlays.clear()

    // Collects only the base and pin positions, never the user location, so the camera fit ignores
    // where the device is.
    val routePts = ArrayList<GeoPoint>() // pontos (base + paradas) para o enquadramento

    rota?.let { dia ->
        val base = dia.base
        // Polilinha do trajeto calculado a partir da base e das paradas.
        val line = Geo.routeLine(base, dia.paradas.map { it.pos }).map { GeoPoint(it.lat, it.lng) }
        // A polyline needs at least two points; with fewer, no line is added, but the base and
        // pins still are.
        if (line.size >= 2) {
            map.overlays.add(
                Polyline(map).apply {
                    setPoints(line)
                    outlinePaint.color = MapStyle.lineColor(dark)
                    // Width is 5 dp converted to pixels; at density 2 that is 10 px.
                    outlinePaint.strokeWidth = 5f * context.resources.displayMetrics.density
                    outlinePaint.strokeCap = android.graphics.Paint.Cap.ROUND
                    outlinePaint.strokeJoin = android.graphics.Paint.Join.ROUND
                },
            )
        }

        // Marcador da base (saída e retorno da rota).
        base?.let {
            val p = GeoPoint(it.lat, it.lng)
            routePts += p
            map.overlays.add(
                Marker(map).apply {
                    position = p
                    title = "Base (saída e volta)"
                    icon = baseIcon(context)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER) // ícone no centro da coord
                },
            )
        }

        // Pinos numerados das paradas (cor e destaque vindos de MapStyle.pins).
        val byId = dia.paradas.associateBy { it.cpvnid }
        // Only the pin list is used; the second value of the returned pair is discarded.
        val (stopPins, _) = MapStyle.pins(
            dia.paradas.map { MapStyle.StopIn(it.cpvnid, it.pos, statusOf(it.cpvnid)) },
            nextCpvnid,
        )
        // Desenha a próxima parada por último, acima dos demais pinos.
        stopPins.sortedBy { it.isNext }.forEach { pin ->
            val paradaOf = byId[pin.cpvnid] ?: return@forEach
            val p = GeoPoint(pin.lat, pin.lng)
            routePts += p
            map.overlays.add(
                Marker(map).apply {
                    position = p
                    title = "${pin.number}. ${paradaOf.cliente}"
                    snippet = paradaOf.endereco
                    icon = numberedDot(context, pin.number.toString(), pin.color, pin.isNext)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER) // centro do pino na coord exata
                    // Returning true consumes the tap, so the default info window does not open.
                    setOnMarkerClickListener { _, _ -> onStopClick(paradaOf.cpvnid); true } // abre o detalhe
                },
            )
        }
    }

    // Posição do usuário (camada "você está aqui").
    location?.let { loc ->
        map.overlays.add(
            Marker(map).apply {
                position = GeoPoint(loc.latitude, loc.longitude)
                title = "Você está aqui"
                icon = meDot(context)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            },
        )
    }

    // Créditos OSM/CARTO (cor adapta ao claro/escuro).
    map.overlays.add(
        CopyrightOverlay(context).apply {
            setCopyrightNotice(MapStyle.ATTRIBUTION)
            setTextColor(if (dark) 0xFFE5E7EB.toInt() else 0xFF374151.toInt())
            setAlignRight(false)
        },
    )

    // Enquadra o conjunto ao mudar o dia/rota; com 1 ponto, centraliza com zoom fixo.
    val key = "${rota?.data}-${rota?.roteiros?.map { it.retnid }}-${routePts.size}"
    // With no base and no pins there is nothing to frame. The key is then left unset, so a later
    // render that has points will still fit.
    if (holder.fittedKey != key && routePts.isNotEmpty()) {
        holder.fittedKey = key
        // Posted so it runs after layout; zoomToBoundingBox needs the view's measured size.
        map.post { // após o layout
            runCatching {
                // A single point has a zero-size bounding box, so it is centred at a fixed zoom of
                // 15 instead.
                if (routePts.size == 1) {
                    map.controller.setZoom(15.0)
                    map.controller.setCenter(routePts[0])
                } else {
                    // The box is enlarged by 25% and then zoomed without animation with a 48-pixel
                    // border, so edge pins are not clipped.
                    val bounds = BoundingBox.fromGeoPoints(routePts).increaseByScale(1.25f)
                    map.zoomToBoundingBox(bounds, false, 48)
                }
            }
        }
    }

    // Forces a redraw so the rebuilt overlays appear immediately.
    map.invalidate()
}

/** Monta o círculo numerado com borda branca + sombra. */
private fun numberedDot(context: Context, text: String, color: Int, big: Boolean): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // Pixel size is truncated to Int; the circle geometry below derives from it.
    val size = (MapStyle.stopSizeDp(big) * density).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val cx = size / 2f
    // Borda branca, sombra deslocada para baixo e círculo na cor do pino.
    val stroke = (if (big) 3.5f else 2.5f) * density
    val shadowDy = 0.8f * density
    val outerR = size / 2f - stroke / 2f
    // innerR is 1 dp smaller than the shadow radius, so a thin shadow edge shows around the pin
    // and is heavier at the bottom because of shadowDy.
    val innerR = outerR - 1f * density
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0x55000000 }
    canvas.drawCircle(cx, cx + shadowDy, outerR, shadowPaint)
    canvas.drawCircle(cx, cx, innerR, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    // The border is stroked on innerR after the fill, so it covers the fill's edge and is centred
    // on that radius.
    canvas.drawCircle(
        cx, cx, innerR,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = stroke
        },
    )
    // Número escuro em negrito, centrado; texto menor para 3+ dígitos.
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = 0xFF0B1220.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        // A big pin at density 2 gets 34 px text, which drops to 27.2 px for a three-digit label
        // such as 100.
        textSize = (if (big) 17 else 13) * density * (if (text.length >= 3) 0.8f else 1f)
    }
    // ascent is negative, so this shifts the baseline to centre the glyphs vertically. For
    // example, ascent −12 and descent 3 give a baseline of cx + 4.5.
    val baseline = cx - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(text, cx, baseline, textPaint)
    return BitmapDrawable(context.resources, bmp)
}

/** Marcador da base: quadrado escuro com contorno claro e uma casa em silhueta. */
private fun baseIcon(context: Context): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // A 34 dp square with a 2 dp inset on every side, so the 2 dp white stroke is not clipped.
    val size = (34 * density).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val dark = MapStyle.BASE_COLOR
    canvas.drawRoundRect(
        2f * density, 2f * density, size - 2f * density, size - 2f * density, 8f * density, 8f * density,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dark },
    )
    // Same rounded rect as the fill, stroked in white to form the light outline.
    canvas.drawRoundRect(
        2f * density, 2f * density, size - 2f * density, size - 2f * density, 8f * density, 8f * density,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        },
    )
    val cx = size / 2f
    val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    // Telhado
    canvas.drawPath(
        Path().apply {
            // The roof is a triangle from the top centre at 8 dp down to a 17 dp eave, spanning 8
            // dp in from each side.
            moveTo(cx, 8f * density); lineTo(size - 8f * density, 17f * density)
            lineTo(8f * density, 17f * density); close()
        },
        icon,
    )
    // Corpo
    canvas.drawRect(
        11f * density, 17f * density, size - 11f * density, size - 8f * density,
        icon,
    )
    // Porta (recorte)
    canvas.drawRect(
        cx - 2.5f * density, 21f * density, cx + 2.5f * density, size - 8f * density,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dark },
    )
    return BitmapDrawable(context.resources, bmp)
}

/** Ponto azul da camada "você está aqui". */
private fun meDot(context: Context): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // At density 3 the bitmap is 72 px: halo radius 36, white ring 18 and blue centre about 13.1,
    // leaving a white rim of roughly 5 px.
    val size = (24 * density).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val c = size / 2f
    canvas.drawCircle(c, c, c, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x553B82F6 }) // halo
    canvas.drawCircle(c, c, size / 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE })
    canvas.drawCircle(c, c, size / 5.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3B82F6.toInt() })
    return BitmapDrawable(context.resources, bmp)
}

/**
 * Alternador claro/escuro do mapa (botão redondo). Desenha sol ou lua com formas vetoriais.
 *
 * @param dark estado atual (`false` = claro, `true` = escuro).
 * @param onToggle disparado no toque.
 */
@Composable
fun MapThemeToggle(dark: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    // Cor de fundo e do glifo conforme o tema atual.
    val bg = if (dark) Color(0xFF1F2937L) else Color(0xFFFFFFFFL)
    // Sets the glyph colour. The icon shows the theme a tap switches to: a sun while dark and a
    // moon while light.
    val fg = if (dark) Color(0xFFFDE68AL) else Color(0xFFF59E0BL)
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(bg)
            .border(1.dp, Color(0x33000000), CircleShape)
            .clickable(
                role = Role.Button,
                onClickLabel = if (dark) "Mapa claro" else "Mapa escuro",
            ) { onToggle() }
            .semantics {
                // Replaces the default semantics description with one that states both the current
                // theme and the action.
                contentDescription =
                    if (dark) "Mapa escuro. Tocar para mapa claro" else "Mapa claro. Tocar para mapa escuro"
            },
        contentAlignment = Alignment.Center,
    ) {
        // Padding shrinks the drawing area inside the 26 dp canvas, and r comes from the smaller
        // side, so the glyph stays circular.
        Canvas(modifier = Modifier.size(26.dp).padding(1.dp)) {
            val cx = size.width / 2
            val cy = size.height / 2
            val r = size.minDimension / 2
            if (dark) {
                // Sol: disco + 8 raios, na cor fg.
                drawCircle(fg, radius = r * 0.42f, center = Offset(cx, cy))
                // Eight rays at 45° steps, each running from 0.62 r to 0.95 r, leaving a gap
                // around the 0.42 r disc.
                for (i in 0 until 8) {
                    val a = Math.toRadians(i * 45.0)
                    drawLine(
                        color = fg,
                        start = Offset(cx + cos(a).toFloat() * r * 0.62f, cy + sin(a).toFloat() * r * 0.62f),
                        end = Offset(cx + cos(a).toFloat() * r * 0.95f, cy + sin(a).toFloat() * r * 0.95f),
                        strokeWidth = r * 0.14f,
                        cap = StrokeCap.Round,
                    )
                }
            } else {
                // Lua: disco com um recorte deslocado na cor de fundo (crescente).
                drawCircle(Color(0xFF334155), radius = r * 0.80f, center = Offset(cx, cy))
                // The crescent comes from overpainting with bg, so it only looks right while bg
                // matches the Box background set above.
                drawCircle(bg, radius = r * 0.68f, center = Offset(cx + r * 0.38f, cy - r * 0.26f))
            }
        }
    }
}
