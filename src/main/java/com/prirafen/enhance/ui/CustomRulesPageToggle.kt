/*
 * Action that stores the on/off state for the entry's id through CustomRules.setEnabled, using the
 * page's activity. CustomRulesPageSwitch builds it and runs it through page.attempt.
 */
package com.prirafen.enhance.ui

import com.prirafen.enhance.copydirect.CustomRules
import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageToggle(
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry,
  private val on: Boolean,
) : () -> Unit {
  override fun invoke() {
    CustomRules.setEnabled(page.activity, entry.id, on)
  }
}
