package br.com.calvenex.rota.ui

/**
 * Key selector that maps every item to null, for use as the default.
 */
val DefaultItemKey: (Any?) -> Any? = { null }
