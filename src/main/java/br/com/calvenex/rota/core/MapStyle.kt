package br.com.calvenex.rota.core

/**
 * Estilo do mapa: tema → fonte de tiles CARTO (sem chave), cores de cada
 * parada conforme o status da prancheta, e tamanho do pin. Puro.
 */
object MapStyle {
    const val SOURCE_DARK = "CartoDark"
    const val SOURCE_LIGHT = "CartoLight"
    const val ATTRIBUTION = "© OpenStreetMap © CARTO"
    private val SUBDOMAINS = listOf("a", "b", "c")

    fun tileSourceName(dark: Boolean): String = if (dark) SOURCE_DARK else SOURCE_LIGHT

    /** Uma base de tile por subdomínio. */
    fun tileBaseUrls(dark: Boolean): List<String> {
        val style = if (dark) "dark_all" else "light_all"
        return SUBDOMAINS.map { sd -> "https://$sd.basemaps.cartocdn.com/$style/" }
    }

    /** {base}{z}/{x}/{y}.png; [subdomain] escolhe a base (módulo do total). */
    fun tileUrl(dark: Boolean, z: Int, x: Int, y: Int, subdomain: Int = 0): String {
        val bases = tileBaseUrls(dark)
        // floorMod keeps the index in 0..2 for negative values: −1 picks "c".
        return "${bases[Math.floorMod(subdomain, bases.size)]}$z/$x/$y.png"
    }

    // ---- cores do pin (argb int) ----
    const val GREEN = 0xFF34D399.toInt()
    const val AMBER = 0xFFFBBF24.toInt()
    const val RED = 0xFFF87171.toInt()

    // ---- traçado ----
    const val BASE_COLOR = 0xFF475569.toInt()
    /**
     * 0xCC alpha is 204/255, about 80% opacity.
     */
    fun lineColor(dark: Boolean): Int = if (dark) 0xCC22D3EE.toInt() else 0xCC0E7490.toInt()

    /** Cor das paradas com status sem cor própria. */
    const val CYAN = 0xFF22D3EE.toInt()

    /**
     * Exact match; any other string, including other casing, falls to CYAN.
     */
    fun stopColor(status: String): Int = when (status) {
        "entregue" -> GREEN
        "entregue_com_falta" -> AMBER
        "nao_entregue", "sem_justificativa" -> RED
        else -> CYAN
    }

    data class Pin(
        val cpvnid: Long,
        val number: Int,          // rótulo 1-based
        val lat: Double,
        val lng: Double,
        val color: Int,
        val isNext: Boolean
    )

    /** Paradas SEM posição válida nunca ganham pin (e são reportadas). */
    fun pins(
        stops: List<StopIn>,
        nextCpvnid: Long?
    ): Pair<List<Pin>, List<Int>> {
        val pins = ArrayList<Pin>()
        val missing = ArrayList<Int>()
        stops.forEachIndexed { i, s ->
            val n = i + 1
            if (!s.pos.isValid()) {
                // 1-based positions, numbered like pins, so labels follow list order even with
                // gaps.
                missing += n
            } else {
                // A null nextCpvnid never matches, so no pin is marked next.
                pins += Pin(s.cpvnid, n, s.pos.lat, s.pos.lng, stopColor(s.status), s.cpvnid == nextCpvnid)
            }
        }
        return pins to missing
    }

    data class StopIn(val cpvnid: Long, val pos: LatLng, val status: String)

    fun stopSizeDp(isNext: Boolean): Int = if (isNext) 42 else 30
}
