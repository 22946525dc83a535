/*
 * Hosts two Compose pages inside a host activity: a list of custom rules with an editor, import
 * and export, and a repository list whose entries can be merged into the custom rules. Each
 * ComposeView comes from compose(), which uses the host's lifecycle and saved-state owners when
 * the decor view has them, else the page's own owner, and parents the view to the page's private
 * recomposer. mount() lays a toolbar layer over android.R.id.content and, before each draw, passes
 * the slot's bounds to a callback that fills the anchor Rect fields. Rule changes go through
 * CustomRules and end in refresh(), whose new list recomposes the page. dispose() comes last;
 * after it, refresh(), onFileResult() and edit() return without acting.
 */
package com.prirafen.enhance.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.CustomRules
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.copydirect.RuleRepository
import java.util.concurrent.FutureTask
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Download
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 自定义规则页与规则仓库页，挂在宿主设置页的视图中。 */
class CustomRulesPage(val activity: Activity) {
  /**
   * Invoked by the download icon on the list page; while it is null, that tap does nothing.
   */
  private var openRepo: (() -> Unit)? = null
  /**
   * menuOpen is snapshot state, so flipping it recomposes the toolbar. The three Rects below are
   * plain fields, so writing them from the pre-draw listener triggers no recomposition.
   */
  var menuOpen by mutableStateOf(false)
  var menuAnchorBounds: Rect? = null
  var repoAnchorBounds: Rect? = null
  var mirrorBounds: Rect? = null
  /**
   * These states are read inside composition, so assigning a new list or value recomposes
   * whichever view reads it.
   */
  private val rules = mutableStateOf(emptyList<RuleFormat.Entry>())
  private val repo = mutableStateOf(emptyList<RuleFormat.Entry>())
  private val loading = mutableStateOf(false)
  private val failure = mutableStateOf<String?>(null)
  private val mirrorOn = mutableStateOf(false)
  /**
   * The repository fetch in flight. loadRepo cancels it before starting another, and dispose
   * cancels it.
   */
  private var task: FutureTask<Unit>? = null
  private var editor: AlertDialog? = null
  /**
   * Set once by dispose and never cleared. The fetch callbacks check it before writing state.
   */
  private var disposed = false

  // Used when the host's views carry no owners of this androidx copy (the portal bundles its own).
  private val owner = object : SavedStateRegistryOwner {
    // In the apply below, the restore runs before the lifecycle moves to RESUMED, because the
    // saved-state controller rejects a restore once the lifecycle is at least STARTED.
    val registry = LifecycleRegistry(this)
    val saved = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = saved.savedStateRegistry
  }.apply { saved.performRestore(null); registry.currentState = Lifecycle.State.RESUMED }

  // The window's recomposer would look for owners on the host's own views; the page runs its own.
  private val recomposer = Recomposer(AndroidUiDispatcher.Main).also {
    // The recomposer's loop runs on the main thread until recomposer.cancel() in dispose ends it.
    CoroutineScope(AndroidUiDispatcher.Main).launch { it.runRecomposeAndApplyChanges() }
  }

  fun setOnOpenRepo(action: () -> Unit) {
    openRepo = action
  }

  /**
   * The slot's bounds are split at the horizontal center. With a slot from x 900 to 1020, the
   * repository anchor covers 900..960 and the menu anchor 960..1020.
   */
  fun attach() = mount(CustomRulesPageAttachSlot(dp(40), activity), false) { r ->
    repoAnchorBounds = Rect(r.left, r.top, r.centerX(), r.bottom)
    menuAnchorBounds = Rect(r.centerX(), r.top, r.right, r.bottom)
  }

  fun attachRepoLink() {
    // Only the exact string "true" turns the switch on. Null or any other stored value leaves it
    // off.
    mirrorOn.value = Config.globalString(activity, Config.RULE_MIRROR_ENABLED) == "true"
    mount(CustomRulesPageRepoSlot(dp(40), activity), true) { r ->
      repoAnchorBounds = r
      // The mirror area runs from x 0 to the slot's left edge, on the slot's row.
      mirrorBounds = Rect(0, r.top, r.left, r.bottom)
    }
  }

  fun attachList(container: FrameLayout) {
    // Refreshing first means the list already holds the stored rules on first composition.
    refresh()
    container.addView(compose {
      val list = rules.value
      Box(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        if (list.isEmpty()) Text("暂无自定义规则，可从右上角菜单添加或导入", color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 48.dp, bottom = 12.dp)) {
          // Keys come from entry ids, and LazyColumn needs unique keys, so each id may appear only
          // once in the list.
          items(list.size, CustomRulesPageItemKey({ (it as RuleFormat.Entry).id }, list), CustomRulesPageContentTypeKey(CustomRulesPageNullKey, list)) {
            with(CustomRulesPageItemContent(list, this@CustomRulesPage)) { Content(it) }
          }
        }
      }
    })
  }

  fun attachRepo(container: FrameLayout) {
    refresh()
    // loadRepo shows the cached entries at once and starts the fetch that fills in the rest.
    loadRepo()
    container.addView(compose {
      Column(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background).padding(top = 40.dp)) {
        // The first lambda retries the fetch. The second shows the entry encoded as rule text in a
        // dialog. The trailing one merges that single entry.
        RuleRepoList(repo.value, rules.value, loading.value, false, failure.value, { loadRepo() }, { e ->
          AlertDialog.Builder(activity).setTitle(e.name).setMessage(RuleFormat.encode(listOf(e))).setPositiveButton("关闭", null).show()
        }) { e ->
          attempt { CustomRules.merge(activity, listOf(e)) }
          // Runs even when the merge failed; the reread then leaves the list unchanged.
          refresh()
        }
      }
    })
  }

  fun refresh() {
    // The read happens on the calling thread. If it fails, a toast appears and the previous list
    // stays.
    if (!disposed) attempt { rules.value = CustomRules.read(activity) }
  }

  // 21569 imports the picked JSON file, 21570 exports every rule into the created one.
  fun onFileResult(req: Int, result: Int, data: Intent?) {
    if (disposed) return
    // A cancelled picker or one that returned no URI leaves nothing to do.
    val uri = data?.data?.takeIf { result == Activity.RESULT_OK } ?: return
    attempt {
      val resolver = activity.contentResolver
      // Any code other than 21569 is treated as an export.
      if (req == 21569) {
        resolver.openInputStream(uri)!!.use { CustomRules.merge(activity, RuleFormat.decode(RuleFormat.readText(it))) }
      } else {
        resolver.openOutputStream(uri)!!.use { it.write(RuleFormat.encode(CustomRules.read(activity)).toByteArray()) }
      }
    }
    // Reloads the list after an import, and also after a failed one.
    refresh()
  }

  fun dispose() {
    // The flag goes first, so fetch callbacks that arrive while the task is being cancelled write
    // no state.
    disposed = true
    task?.cancel(true)
    editor?.dismiss()
    // Only views that fell back to the page's owner see this DESTROYED. Views using the host's
    // owners follow the host's lifecycle.
    owner.registry.currentState = Lifecycle.State.DESTROYED
    recomposer.cancel()
  }

  // An unknown id (such as "") opens an empty editor for a new rule.
  fun edit(id: String) {
    if (disposed) return
    // The entry is read again from storage rather than from the rules state, so the editor opens
    // with the stored values.
    val entry = CustomRules.read(activity).find { it.id == id }
    // Only one editor stays open, and the editor field always points at it; editorAction dismisses
    // through that field.
    editor?.dismiss()
    editor = AlertDialog.Builder(activity).setTitle(if (entry == null) "添加规则" else "编辑规则")
      .setView(compose { Editor(entry) }).show()
  }

  fun confirmDelete(entry: RuleFormat.Entry) {
    AlertDialog.Builder(activity)
      .setTitle("删除规则")
      .setMessage("确定删除「${entry.name}」？")
      .setPositiveButton("删除") { _, _ ->
        attempt { CustomRules.remove(activity, entry.id) }
        // Refreshes whether or not the removal succeeded.
        refresh()
      }
      .setNegativeButton("取消", null)
      .show()
  }

  /** Runs the action and shows its failure message as a toast. */
  fun attempt(action: () -> Unit): Boolean = runCatching(action)
    .onFailure { Toast.makeText(activity, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
    .isSuccess

  /**
   * Rounds the density-scaled value. For example, 40 at density 2.75 gives 110 pixels.
   */
  fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

  private fun loadRepo() {
    task?.cancel(true)
    // The cached list shows immediately while the fetch runs.
    repo.value = RuleRepository.cached(activity)
    loading.value = true
    // Each fetched entry either replaces the entry with the same id in place or is appended. From
    // [a, b], an updated b gives [a, b'], and then c gives [a, b', c].
    task = RuleRepository.list(activity, { e ->
      // An entry already listed keeps its place.
      if (!disposed) repo.value = repo.value.let { l -> if (l.any { it.id == e.id }) l.map { if (it.id == e.id) e else it } else l + e }
    }) { r ->
      if (!disposed) {
        loading.value = false
        // On success the failure is cleared to null. An error without a message stores "", which
        // is still not null.
        failure.value = r.exceptionOrNull()?.let { it.message.orEmpty() }
      }
    }
  }

  private fun pick(req: Int) {
    // onFileResult expects this same request code back, since it picks import or export by it.
    val intent = Intent(if (req == 21569) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "prirafen-custom-rules.json")
    attempt { activity.startActivityForResult(intent, req) }
  }

  private fun compose(content: @Composable () -> Unit) = ComposeView(activity).apply {
    // Each view needs its own id: views without one share a saved-state key and clash.
    id = View.generateViewId()
    val decor = activity.window.decorView
    setViewTreeLifecycleOwner(decor.findViewTreeLifecycleOwner() ?: owner)
    setViewTreeSavedStateRegistryOwner(decor.findViewTreeSavedStateRegistryOwner() ?: owner)
    // The composition runs on the page's recomposer instead of one taken from the window.
    setParentCompositionContext(recomposer)
    setContent { PortalTheme(content) }
  }

  // The toolbar buttons and their menu sit in a layer over the host's content; the slot marks where
  // they are, and the layer lets other presses through to the page below.
  private fun mount(slot: View, repoPage: Boolean, place: (Rect) -> Unit) {
    // The !! throws if the activity has no content frame.
    val container = activity.findViewById<FrameLayout>(android.R.id.content)!!
    // An elevation of 8dp draws the layer above its sibling views in the content frame.
    val layer = CustomRulesPageMenuLayer(this, activity).apply { elevation = dp(8).toFloat() }
    layer.addView(slot, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
    layer.addView(compose { Box(Modifier.fillMaxSize()) { Toolbar(repoPage) } })
    // slot.left and the other edges are relative to the layer. Returning true lets each frame
    // draw.
    val listener = ViewTreeObserver.OnPreDrawListener { place(Rect(slot.left, slot.top, slot.right, slot.bottom)); true }
    container.viewTreeObserver.addOnPreDrawListener(listener)
    layer.addOnAttachStateChangeListener(CustomRulesPageMountListener(container, listener))
    container.addView(layer)
  }

  @Composable
  private fun BoxScope.Toolbar(repoPage: Boolean) {
    val colors = MiuixTheme.colorScheme
    // This transparent full-size box is placed before the row and the card, so they sit above it.
    // A tap anywhere else closes the menu, with no ripple.
    if (menuOpen) Box(Modifier.fillMaxSize().clickable(null, null) { menuOpen = false })
    Row(Modifier.align(Alignment.TopEnd).height(40.dp), verticalAlignment = Alignment.CenterVertically) {
      if (repoPage) {
        Text("镜像站", Modifier.padding(end = 8.dp), fontSize = 14.sp)
        Switch(mirrorOn.value) { on ->
          attempt {
            // mirrorAddress is applied to the stored address before enabling. If it throws,
            // attempt shows a toast and the flag is not written.
            if (on) RuleRepository.mirrorAddress(Config.globalString(activity, Config.RULE_MIRROR_URL).orEmpty())
            // The switch changes only when the write reports success.
            if (Config.putGlobalString(activity, Config.RULE_MIRROR_ENABLED, on.toString())) mirrorOn.value = on
          }
        }
      } else {
        Icon(MiuixIcons.Regular.Download, "规则仓库", Modifier.size(40.dp).clickable { openRepo?.invoke() }.padding(8.dp), colors.onSurfaceContainer)
      }
      Text("⋮", Modifier.size(40.dp).clickable { menuOpen = !menuOpen }.padding(top = 6.dp), fontSize = 20.sp, textAlign = TextAlign.Center)
    }
    if (menuOpen) Card(Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 12.dp).width(220.dp), PaddingValues(8.dp)) {
      if (repoPage) {
        // The Card leaves composition when the menu closes, so each opening reads the stored
        // address again.
        val url = remember { mutableStateOf(Config.globalString(activity, Config.RULE_MIRROR_URL).orEmpty()) }
        InputField("HTTPS 镜像站地址", url.value, { url.value = it }, {}, false, {}, Modifier.fillMaxWidth().padding(bottom = 8.dp))
        TextButton("保存", {
          // The stored address is whatever mirrorAddress returns. The menu closes and the
          // repository reloads only when that write succeeds.
          if (attempt { Config.putGlobalString(activity, Config.RULE_MIRROR_URL, RuleRepository.mirrorAddress(url.value)) }) {
            menuOpen = false
            loadRepo()
          }
        })
      } else {
        // Each item closes the menu before running its action.
        listOf<Pair<String, () -> Unit>>("添加规则" to { edit("") }, "导入" to { pick(21569) }, "导出" to { pick(21570) }).forEach { (label, action) ->
          Text(label, Modifier.fillMaxWidth().clickable { menuOpen = false; action() }.padding(12.dp))
        }
      }
    }
  }

  @Composable
  private fun Editor(entry: RuleFormat.Entry?) {
    val e = entry ?: RuleFormat.Entry()
    val labels = listOf("规则名称", "应用包名", "匹配正则", "提取正则", "跳转模板", "所属设置页面", "设置页开关标题", "作者", "版本号", "版本名称", "规则说明")
    // The states are built in the same order as the labels. Because remember is called in the same
    // fixed order on every composition, each field keeps its own text.
    val s = listOf(e.name, e.pkg, e.trigger, e.extract, e.template, e.pageId, e.switchTitle, e.author, e.version.toString(), e.versionName, e.desc)
      .map { remember { mutableStateOf(it) } }
    // Both buttons invoke what act returns, one with save false and one with save true.
    val act = { save: Boolean -> CustomRulesPageEditorLambda(save, this, entry, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10]) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
      labels.forEachIndexed { i, label ->
        Text(label, Modifier.padding(top = 8.dp, bottom = 4.dp), fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        InputField(label, s[i].value, { s[i].value = it }, {}, false, {}, Modifier.fillMaxWidth())
      }
      Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton("取消", { act(false)() })
        TextButton("保存", { act(true)() })
      }
    }
  }

  companion object {
    // save: store the eleven fields (name, package, trigger, extract, template, page, switch title,
    // author, version, version name, description) over entry (null: a new rule); false closes.
    fun editorAction(
      save: Boolean,
      page: CustomRulesPage,
      entry: RuleFormat.Entry?,
      name: MutableState<*>,
      pkg: MutableState<*>,
      trigger: MutableState<*>,
      extract: MutableState<*>,
      template: MutableState<*>,
      pageId: MutableState<*>,
      switchTitle: MutableState<*>,
      author: MutableState<*>,
      version: MutableState<*>,
      versionName: MutableState<*>,
      desc: MutableState<*>,
    ): Any? {
      // Cancelling only dismisses the editor and returns Unit.
      if (!save) return page.editor?.dismiss()
      fun text(state: MutableState<*>) = state.value as String
      // Version text is parsed after trimming. Blank becomes 0, " 12 " becomes 12, and "1.2"
      // becomes -1. A validation or merge failure shows a toast and leaves the editor open.
      val saved = page.attempt {
        CustomRules.merge(page.activity, listOf(RuleFormat.validateWrite((entry ?: RuleFormat.Entry()).copy(
          name = text(name), pkg = text(pkg), trigger = text(trigger), extract = text(extract), template = text(template), pageId = text(pageId), switchTitle = text(switchTitle),
          author = text(author), version = text(version).trim().ifEmpty { "0" }.toIntOrNull() ?: -1, versionName = text(versionName), desc = text(desc),
        ))))
      }
      if (saved) {
        page.editor?.dismiss()
        page.refresh()
      }
      // Returns true only when the merge completed.
      return saved
    }
  }
}
