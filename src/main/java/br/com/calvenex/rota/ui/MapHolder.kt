package br.com.calvenex.rota.ui

/** Guarda o MapView e o último estado aplicado a ele (chave de enquadramento e tema escuro). */
internal class MapHolder(val map: org.osmdroid.views.MapView) {
    /**
     * Null means nothing has been applied yet.
     */
    var fittedKey: String? = null
    var dark: Boolean? = null
}
