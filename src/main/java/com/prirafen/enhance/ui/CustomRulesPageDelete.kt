/*
 * Click callback bound to one rule entry; it forwards that entry to the page's delete
 * confirmation.
 */
package com.prirafen.enhance.ui

import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageDelete(
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry,
) : () -> Unit {
  override fun invoke() = page.confirmDelete(entry)
}
