/*
 * Adapts an item-based content-type lambda into an index lookup over items.
 */
package com.dorrera.app.ui

class NextTrainingContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
