package com.prirafen.enhance.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prirafen.enhance.copydirect.CustomRules
import com.prirafen.enhance.copydirect.RuleFormat
import kotlin.math.roundToInt

/** 自定义规则页与规则仓库页，挂在宿主设置页的视图中。 */
class CustomRulesPage(val activity: Activity) {
  private var openRepo: (() -> Unit)? = null
  var menuOpen = false
  var menuAnchorBounds: Rect? = null
  var repoAnchorBounds: Rect? = null
  var mirrorBounds: Rect? = null

  fun setOnOpenRepo(action: () -> Unit) {
    openRepo = action
  }

  fun attach() {
  }

  fun attachRepoLink() {
  }

  fun attachList(container: FrameLayout) {
  }

  fun attachRepo(container: FrameLayout) {
  }

  fun refresh() {
  }

  // 21569 imports the picked JSON file, 21570 exports every rule into the created one.
  fun onFileResult(req: Int, result: Int, data: Intent?) {
    val uri = data?.data?.takeIf { result == Activity.RESULT_OK } ?: return
    attempt {
      val resolver = activity.contentResolver
      if (req == 21569) {
        resolver.openInputStream(uri)!!.use { CustomRules.merge(activity, RuleFormat.decode(RuleFormat.readText(it))) }
      } else {
        resolver.openOutputStream(uri)!!.use { it.write(RuleFormat.encode(CustomRules.read(activity)).toByteArray()) }
      }
    }
    refresh()
  }

  fun dispose() {
  }

  fun edit(id: String) {
  }

  fun confirmDelete(entry: RuleFormat.Entry) {
    AlertDialog.Builder(activity)
      .setTitle("删除规则")
      .setMessage("确定删除「${entry.name}」？")
      .setPositiveButton("删除") { _, _ ->
        attempt { CustomRules.remove(activity, entry.id) }
        refresh()
      }
      .setNegativeButton("取消", null)
      .show()
  }

  /** Runs the action and shows its failure message as a toast. */
  fun attempt(action: () -> Unit): Boolean = runCatching(action)
    .onFailure { Toast.makeText(activity, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
    .isSuccess

  fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

  companion object {
    fun editorAction(
      flag: Boolean,
      page: CustomRulesPage,
      entry: RuleFormat.Entry?,
      s1: MutableState<*>,
      s2: MutableState<*>,
      s3: MutableState<*>,
      s4: MutableState<*>,
      s5: MutableState<*>,
      s6: MutableState<*>,
      s7: MutableState<*>,
      s8: MutableState<*>,
      s9: MutableState<*>,
      s10: MutableState<*>,
      s11: MutableState<*>,
    ): Any? = null
  }
}
