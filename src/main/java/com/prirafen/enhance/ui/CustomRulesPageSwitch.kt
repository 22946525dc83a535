/*
 * Switch callback that runs the entry's enable change through page.attempt and then calls
 * page.refresh, so the list is rebuilt after the write.
 */
package com.prirafen.enhance.ui

import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageSwitch(
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry,
) : (Boolean) -> Unit {
  override fun invoke(on: Boolean) {
    page.attempt(CustomRulesPageToggle(page, entry, on))
    page.refresh()
  }
}
