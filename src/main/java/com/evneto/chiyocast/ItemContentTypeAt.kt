/*
 * Turns an item-to-content-type function into a lookup by list index.
 */
package com.evneto.chiyocast

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
