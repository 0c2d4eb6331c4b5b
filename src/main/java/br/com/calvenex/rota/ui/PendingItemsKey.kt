/*
 * Adapts an item-based key lambda to look it up by index.
 */
package br.com.calvenex.rota.ui

class PendingItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])

}
