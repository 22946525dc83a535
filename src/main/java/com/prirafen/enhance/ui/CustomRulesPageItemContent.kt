/*
 * Renders one lazy-list row per index: it looks up the rule and shows a RuleCard with edit, toggle
 * and delete callbacks bound to that rule.
 */
package com.prirafen.enhance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageItemContent(
  private val rules: kotlin.collections.List<RuleFormat.Entry>,
  private val page: CustomRulesPage,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val rule = rules[index]
    // remember keyed on page and rule keeps the same callback objects across recompositions until
    // either key changes.
    val onEdit = remember(page, rule) { CustomRulesPageEdit(page, rule) }
    val onToggle = remember(page, rule) { CustomRulesPageSwitch(page, rule) }
    val onDelete = remember(page, rule) { CustomRulesPageDelete(page, rule) }
    RuleCard(rule, "编辑", onEdit, onToggle, "删除", onDelete)
  }
}
