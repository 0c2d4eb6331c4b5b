/*
 * Adapts an item-based content-type lambda into an index-based one over items.
 */
package br.com.calvenex.rota.ui

class PendingItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])

}
