package com.prirafen.enhance.ui

import androidx.compose.runtime.MutableState
import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageEditorLambda(
  private val flag: Boolean,
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry?,
  private val s1: MutableState<*>,
  private val s2: MutableState<*>,
  private val s3: MutableState<*>,
  private val s4: MutableState<*>,
  private val s5: MutableState<*>,
  private val s6: MutableState<*>,
  private val s7: MutableState<*>,
  private val s8: MutableState<*>,
  private val s9: MutableState<*>,
  private val s10: MutableState<*>,
  private val s11: MutableState<*>,
) : () -> Any? {
  /**
   * Each call forwards the captured flag, page, entry and eleven states to editorAction in this
   * exact order.
   */
  override fun invoke(): Any? =
    CustomRulesPage.editorAction(flag, page, entry, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11)
}
