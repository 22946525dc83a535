/*
 * Adapts a per-item key function so each list index yields its item's key.
 */
package com.prirafen.enhance.ui

internal class RuleRepoListKey(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
