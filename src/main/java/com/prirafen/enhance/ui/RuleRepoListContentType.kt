/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.prirafen.enhance.ui

internal class RuleRepoListContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
