/*
 * Adapts an item-based key lambda into an index lookup over items.
 */
package com.dorrera.app.ui

class NextTrainingItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
