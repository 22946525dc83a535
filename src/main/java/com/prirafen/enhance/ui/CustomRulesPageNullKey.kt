/*
 * Key or content-type function that returns null for every item.
 */
package com.prirafen.enhance.ui

object CustomRulesPageNullKey : (kotlin.Any?) -> Any? {
  override fun invoke(item: kotlin.Any?): Nothing? = null
}
