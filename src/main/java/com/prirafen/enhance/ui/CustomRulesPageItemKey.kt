/*
 * Turns an item-based key function into an index-based one by applying it to items[i].
 */
package com.prirafen.enhance.ui

class CustomRulesPageItemKey(
  private val listKey: (kotlin.Any) -> Any,
  private val items: kotlin.collections.List<kotlin.Any>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = listKey(items[i])
}
