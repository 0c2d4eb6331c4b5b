/*
 * A content-type or key function that yields null for every item.
 */
package br.com.calvenex.rota.ui

class PendingItemsNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null

}
