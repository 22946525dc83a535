/*
 * Editor button callback that captures the editor fields as MutableState holders. On invoke it
 * passes them, with the save flag, the page and the possibly null entry, to
 * CustomRulesPage.editorAction and returns that result. Because it passes the holders rather than
 * their values, editorAction sees whatever the fields hold at click time.
 */
package com.prirafen.enhance.ui

import androidx.compose.runtime.MutableState
import com.prirafen.enhance.copydirect.RuleFormat

class CustomRulesPageEditorLambda(
  private val save: Boolean,
  private val page: CustomRulesPage,
  private val entry: RuleFormat.Entry?,
  private val name: MutableState<*>,
  private val pkg: MutableState<*>,
  private val trigger: MutableState<*>,
  private val extract: MutableState<*>,
  private val template: MutableState<*>,
  private val pageId: MutableState<*>,
  private val switchTitle: MutableState<*>,
  private val author: MutableState<*>,
  private val version: MutableState<*>,
  private val versionName: MutableState<*>,
  private val desc: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    CustomRulesPage.editorAction(save, page, entry, name, pkg, trigger, extract, template, pageId, switchTitle, author, version, versionName, desc)
}
