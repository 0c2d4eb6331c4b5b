/*
 * Turns a per-item contentType function into an index lookup; an index outside the list throws.
 */
package br.com.calvenex.rota.ui

/** Resolve o contentType do item pelo índice. */
private class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
