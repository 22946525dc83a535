/*
 * Turns an item-to-content-type function into an index lookup over a fixed list; out-of-range
 * indices throw.
 */
package com.prirafen.enhance.popup

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
