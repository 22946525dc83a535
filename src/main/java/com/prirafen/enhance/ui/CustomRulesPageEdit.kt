/*
 * Click callback that opens the page's editor for the bound entry, identified by its id.
 */
package com.prirafen.enhance.ui

import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageEdit(
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry,
) : () -> Unit {
  override fun invoke() = page.edit(entry.id)
}
