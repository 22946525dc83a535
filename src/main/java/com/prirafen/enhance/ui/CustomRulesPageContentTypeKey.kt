/*
 * Turns an item-based content-type function into an index-based one by looking up items[i].
 */
package com.prirafen.enhance.ui

class CustomRulesPageContentTypeKey(
  private val listContentType: (kotlin.Any) -> Any?,
  private val items: kotlin.collections.List<kotlin.Any>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = listContentType(items[i])
}
