/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package br.com.calvenex.rota.ui

/** Resolve a key do item pelo índice. */
private class ItemKeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
