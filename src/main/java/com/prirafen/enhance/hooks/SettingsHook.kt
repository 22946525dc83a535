/*
 * Hooks a host settings app, finding its classes by name through the host class loader, to add
 * module switches, a copy-direct menu and custom rule pages. install runs once and resolves the
 * preference classes. It then hooks the main settings fragment, the dev-mode activity and
 * fragment, the preference adapter's bind step and several activity lifecycle methods. Preferences
 * are built and wired by reflection: newPref constructs them, setKey, setAny and setFieldDeep
 * configure them, java.lang.reflect.Proxy objects implement the host listener interfaces, and
 * addPref attaches them. Shared state sits in weak-keyed maps keyed by fragment, activity,
 * preference or view. The dev activity's intent extras pick which page variant is shown.
 */
package com.prirafen.enhance.hooks

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.view.DragEvent
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.config.SwitchMeta
import com.prirafen.enhance.copydirect.CopyDirectCatalog
import com.prirafen.enhance.copydirect.CustomRules
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.ui.CustomRulesPage
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONArray

/**
 * Keeps all state in singleton fields. The hooks installed here read and write those fields from
 * the host's UI callbacks.
 */
object SettingsHook {
    private const val ANDX_CATEGORY = "androidx.preference.PreferenceCategory"
    private const val CLICK_LISTENER = "androidx.preference.Preference\$OnPreferenceClickListener"
    private const val CATEGORY_RULE_REPO = "prirafen_rule_repo"
    private const val MIUIX_CHECKBOX = "miuix.preference.CheckBoxPreference"
    private const val MIUIX_CATEGORY = "miuix.preference.PreferenceCategory"
    private const val MIUIX_TEXTPREF = "miuix.preference.TextPreference"
    private const val ANDX_CHECKBOX = "androidx.preference.CheckBoxPreference"
    private const val ANDX_TEXTPREF = "androidx.preference.Preference"
    private const val CHANGE_LISTENER = "androidx.preference.Preference\$OnPreferenceChangeListener"
    private const val FRAG = "com.miui.contentextension.setting.fragment.MainSettingsFragment"
    private const val DEV_PREF_KEY = "developer_mode_pref"
    private const val DEV_ACT = "com.miui.contentextension.setting.activity.DevModeActivity"
    private const val DEV_FRAG = "com.miui.contentextension.setting.fragment.DevModeFragment"
    /**
     * These three extras mark a dev-activity launch as a copy-direct page. EXTRA_COPY_CATEGORY
     * then selects a section page, the custom rules list or the rule repo. When it is absent, the
     * top-level copy-direct menu is shown.
     */
    private const val EXTRA_COPY_PAGE = "prirafen_page"
    private const val EXTRA_COPY_VALUE = "copydirect"
    private const val EXTRA_COPY_CATEGORY = "prirafen_category"
    private const val TITLE = "模块设置"

    /**
     * Set by install and read later to resolve classes lazily. While it is null, bindClick,
     * addHoldDelay and openCopyDirectPage give up.
     */
    private var hostLoader: ClassLoader? = null
    /**
     * The checkbox and text preference classes prefer the MIUIX variant and fall back to the
     * AndroidX one.
     */
    private var checkboxCls: Class<*>? = null
    private var textPrefCls: Class<*>? = null
    private var changeListener: Class<*>? = null
    /**
     * Set before the class checks, so an install that bails out early is not retried on a later
     * call.
     */
    @Volatile private var installed = false
    /**
     * Fragment to the list of module switches embedded in it. A present entry stops ensureDevPage
     * from adding the switches a second time.
     */
    private val injected: MutableMap<Any, MutableList<Any>> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Fragment to the parent group of server_preview_pref. The module switches are added to that
     * group.
     */
    private val hostCategory: MutableMap<Any, Any> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Fragment to the runtime class of server_preview_pref. New switches are built from the same
     * class so they match the host rows.
     */
    private val prefClass: MutableMap<Any, Class<*>> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Activities that have shown a module page. hasLivePage is true while at least one of them is
     * not destroyed.
     */
    private val pages: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())
    internal fun hasLivePage(): Boolean = pages.any { !it.isDestroyed }
    /**
     * One CustomRulesPage per activity, created on demand by getOrPut. The DEV_ACT onDestroy hook
     * disposes it and removes the entry.
     */
    private val customPages = WeakHashMap<Activity, CustomRulesPage>()
    /**
     * Activity to a callback that rebuilds its copy-direct list. The onPostResume hook runs it,
     * and onDestroy drops it.
     */
    private val refreshDirectPages = WeakHashMap<Activity, () -> Unit>()
    /**
     * Custom-rule preference to its editor callback. The bind hook reads it to make a row tap open
     * the editor.
     */
    private val customRuleEdits = WeakHashMap<Any, (String) -> Unit>()
    private const val CUSTOM_RULE_PREF = "prirafen_custom_rule_"
    /**
     * key is the row's id in the saved order list. One move lambda is shared by every row built in
     * the same refresh. Drops are accepted only when the move references are the same object.
     */
    private data class SecondaryDragRow(val key: String, val move: (String, String) -> Unit)
    /**
     * Preference to its drag row. Filled in by refresh and read in the bind hook.
     */
    private val secondaryDragRows = WeakHashMap<Any, SecondaryDragRow>()
    /**
     * View to the drag row it is currently bound to. Recycled views can be reset, and a pending
     * long press can check that it still belongs to the same row.
     */
    private val secondaryBoundViews = WeakHashMap<View, SecondaryDragRow>()

    /**
     * Registers every hook once per process. If the checkbox class, the change-listener interface,
     * any category class or the main settings fragment is missing, it returns before any hook is
     * installed.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return

        installed = true

        checkboxCls = cls(cl, MIUIX_CHECKBOX) ?: cls(cl, ANDX_CHECKBOX)
        textPrefCls = cls(cl, MIUIX_TEXTPREF) ?: cls(cl, ANDX_TEXTPREF)

        hostLoader = cl
        changeListener = cls(cl, CHANGE_LISTENER)

        /**
         * Only checks that a category class exists. The class itself is not kept.
         */
        val hasCategory = cls(cl, MIUIX_CATEGORY) != null ||
            cls(cl, ANDX_CATEGORY) != null

        if (checkboxCls == null || changeListener == null || !hasCategory) {
            L.w("Settings", "preference classes missing")

            return
        }

        val fc = cls(cl, FRAG)
        if (fc == null) {
            L.w("Settings", "MainSettingsFragment missing")

            return
        }

        /**
         * The original method is never called, because intercept returns null without proceed. Its
         * body is replaced by renaming the dev entry and adding it to the common category.
         */
        methodAny(fc, "adjustIfShowDevPref")?.let { mm ->
            api.hook(mm).intercept { c ->
                renameDevEntry(c.thisObject)

                reAddDevEntry(c.thisObject)

                null
            }

            L.i("Settings", "adjustIfShowDevPref hooked")
        }

        /**
         * Replaced the same way as adjustIfShowDevPref, so toggling the dev status also leaves the
         * entry renamed and re-added.
         */
        methodAny(fc, "changeDevPrefStatus")?.let { mm ->
            api.hook(mm).intercept { c ->
                renameDevEntry(c.thisObject)

                reAddDevEntry(c.thisObject)

                null
            }

            L.i("Settings", "changeDevPrefStatus hooked")
        }

        /**
         * The original runs first, so the rename is applied after whatever onResume sets.
         */
        methodAny(fc, "onResume")?.let { mm ->
            api.hook(mm).intercept { c ->
                c.proceed()

                renameDevEntry(c.thisObject)

                null
            }

            L.i("Settings", "MainSettingsFragment.onResume hooked")
        }

        /**
         * The copy-direct entry is injected after the host has built its preferences, because it
         * is placed next to enable_clipboard_pref. A failure is logged and does not reach the
         * host.
         */
        methodAny(fc, "onCreatePreferences")?.let { mm ->
            api.hook(mm).intercept { c ->
                c.proceed()
                val frag = c.thisObject ?: return@intercept null
                runCatching { injectCopyDirectMenu(frag) }
                    .onFailure { L.w("Settings", "copyDirect menu inject failed: $it") }
                null
            }
            L.i("Settings", "MainSettingsFragment.onCreatePreferences hooked")
        }

        /**
         * Before the original onDestroy runs, the activity's rules page is disposed and its
         * refresh callback dropped.
         */
        cls(cl, DEV_ACT)?.let { oc ->
            methodAny(oc, "onDestroy")?.let { mm ->
                api.hook(mm).intercept { c ->
                    val act = c.thisObject as? Activity
                    customPages.remove(act)?.dispose()
                    refreshDirectPages.remove(act)
                    c.proceed()
                }
            }
        }

        /**
         * After every resume of a MIUIX activity, the refresh callback registered for it runs.
         * This rebuilds the copy-direct list if custom rules changed while the activity was away.
         */
        cls(cl, "miuix.appcompat.app.AppCompatActivity")?.let { oc ->
            method(oc, "onPostResume")?.let { mm ->
                api.hook(mm).intercept { c ->
                    val r = c.proceed()
                    (c.thisObject as? Activity)?.let { refreshDirectPages[it] }
                        ?.let { runCatching { it() }.onFailure { t -> L.w("Settings", "refresh copy direct pages: $t") } }
                    r
                }
            }
        }

        // 绑定条目视图：自定义规则点击编辑，二级页条目长按拖动排序
        val phCls = cls(cl, "androidx.preference.PreferenceViewHolder")
        val adpCls = cls(cl, "miuix.preference.PreferenceGroupAdapter")
        val miuixBtnCls = cls(cl, "miuix.slidingwidget.widget.SlidingButton")
        val btnHelperF = miuixBtnCls?.let { field(it, "mHelper") }
        val btnHelperCls = cls(cl, "miuix.slidingwidget.widget.SlidingButtonHelper")
        val animToggle: Method? = btnHelperCls?.let { method(it, "animateToggle") }
        // 记录被设为可点击的开关，视图复用时还原
        val clickableSw = Collections.newSetFromMap(WeakHashMap<CompoundButton, Boolean>())
        /**
         * The bind hook is installed only when both the view holder and adapter classes exist.
         */
        if (phCls != null && adpCls != null) {
            val getItem = adpCls.getMethod("getItem", INT)
            val itemViewF = phCls.getField("itemView")
            // Runs after the original bind, so the changes here override the host's listeners on
            // the recycled row view.
            method(adpCls, "onBindViewHolder", phCls, INT)?.let { mm ->
                api.hook(mm).intercept { c ->
                    val r = c.proceed()
                    // Arg 1 is the adapter position. Arg 0 is the view holder.
                    val pref = getItem.invoke(c.thisObject, c.getArg(1))
                    val key = callNoArgs(pref, "getKey") as? String
                    // Keys look like prirafen_custom_rule_<id>, so prirafen_custom_rule_abc yields
                    // abc. Any other key yields null.
                    val customId = key?.takeIf { it.startsWith(CUSTOM_RULE_PREF) }
                        ?.removePrefix(CUSTOM_RULE_PREF)
                    val itemView = itemViewF.get(c.getArg(0)) as View
                    // Rows without a checkbox widget skip the switch handling but still get the
                    // drag handling below.
                    itemView.findViewById<CompoundButton>(android.R.id.checkbox)?.let { cb ->
                        val edit = pref?.let(customRuleEdits::get)
                        // On a custom-rule row, the switch itself is made clickable to toggle the
                        // rule, and a tap on the rest of the row opens the editor for that rule
                        // id.
                        if (customId != null && edit != null) {
                            // Recorded so that, when the view is reused for another row, the else
                            // branch can undo the clickability and label.
                            clickableSw.add(cb)
                            cb.isClickable = true
                            cb.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                            cb.contentDescription = callNoArgs(pref, "getTitle") as? CharSequence
                            itemView.accessibilityDelegate = null
                            // Marks the row pressed on touch-down for visual feedback. Returning
                            // false leaves the event to normal handling, so the click listener
                            // still fires.
                            itemView.setOnTouchListener { v, ev ->
                                if (ev.actionMasked == MotionEvent.ACTION_DOWN) v.isPressed = true
                                false
                            }
                            itemView.setOnClickListener { v ->
                                v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                                edit(customId)
                            }
                        } else {
                            // The view previously showed a custom rule, so the switch is returned
                            // to non-clickable with no description.
                            if (clickableSw.remove(cb)) {
                                cb.isClickable = false
                                cb.contentDescription = null
                            }
                            // On other rows with a MIUIX sliding button, a row click calls the
                            // button helper's animateToggle. This happens only while the button is
                            // enabled.
                            if (itemView.isClickable && miuixBtnCls?.isInstance(cb) == true && btnHelperF != null && animToggle != null) {
                                itemView.setOnClickListener { _ ->
                                    if (cb.isEnabled) {
                                        animToggle.invoke(btnHelperF.get(cb))
                                    }
                                }
                            }
                        }
                    }
                    val row = pref?.let(secondaryDragRows::get)
                    // oldRow is non-null when this view was last bound to a draggable row. When
                    // both row and oldRow are null, the view's listeners are left alone.
                    val oldRow = secondaryBoundViews.remove(itemView)
                    if (row != null || oldRow != null) {
                        // Long-click is turned off so that the long-press timing in
                        // sortTouchListener decides when a drag starts.
                        itemView.setOnLongClickListener(null)
                        itemView.isLongClickable = false
                        // A null row clears the touch listener, which leaves a recycled view
                        // without drag behaviour.
                        itemView.setOnTouchListener(row?.let { sortTouchListener(it) })
                        // Accepts a drag only if its localState is a SecondaryDragRow whose move
                        // is the same lambda. Rows from another page or refresh cannot be dropped
                        // here.
                        val dropListener = row?.let { entry ->
                            View.OnDragListener { view, drag ->
                                val sourceRow = drag.localState as? SecondaryDragRow
                                if (sourceRow == null || sourceRow.move !== entry.move) return@OnDragListener false
                                when (drag.action) {
                                    DragEvent.ACTION_DRAG_ENTERED -> {
                                        // Hovering dims the target row to 0.65 alpha. Hovering
                                        // over the dragged row itself keeps it at full alpha.
                                        view.alpha = if (sourceRow.key == entry.key) 1f else .65f
                                    }
                                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> view.alpha = 1f
                                    DragEvent.ACTION_DROP -> {
                                        view.alpha = 1f
                                        // move(sourceKey, targetKey) reorders the saved list,
                                        // persists it and reapplies preference orders.
                                        entry.move(sourceRow.key, entry.key)
                                    }
                                }
                                // Returning true keeps this view receiving the rest of the drag
                                // events.
                                true
                            }
                        }
                        itemView.setOnDragListener(dropListener)
                        // Alpha is reset because a recycled view may still be dimmed from an
                        // earlier drag.
                        itemView.alpha = 1f
                        row?.let { secondaryBoundViews[itemView] = it }
                    }
                    r
                }
            }
        }

        /**
         * Results for request codes 21569 and 21570 go to the activity's CustomRulesPage and are
         * not passed to the original. Other codes, and activities without a page, reach the host
         * unchanged.
         */
        cls(cl, "androidx.fragment.app.FragmentActivity")?.let { oc ->
            method(oc, "onActivityResult", INT, INT, Intent::class.java)?.let { mm ->
                api.hook(mm).intercept { c ->
                    val page = customPages[c.thisObject as? Activity]
                    val req = c.getArg(0) as? Int
                    if (page != null && req != null && (req == 21569 || req == 21570)) {
                        // The result code is cast without a null check. The data intent may be
                        // null.
                        page.onFileResult(req, c.getArg(1) as Int, c.getArg(2) as? Intent)
                        return@intercept null
                    }
                    c.proceed()
                }
            }
        }

        /**
         * After the original onCreate, sets the page title and, for the custom rules and rule repo
         * pages, attaches the CustomRulesPage toolbar pieces.
         */
        cls(cl, DEV_ACT)?.let { oc ->
            methodAny(oc, "onCreate")?.let { mm ->
                api.hook(mm).intercept { c ->
                    c.proceed()
                    val act = c.thisObject
                    if (act is Activity) {
                        // Recorded here as well as in injectCopyDirectMenu, so hasLivePage also
                        // covers dev-activity pages.
                        pages.add(act)
                        if (act.intent.getStringExtra(EXTRA_COPY_PAGE) == EXTRA_COPY_VALUE) {
                            if (copyDirectCategory(act) == "custom_rules") {
                                setTitle(act, "自定义规则")
                                runCatching {
                                    val page = customPages.getOrPut(act) { CustomRulesPage(act) }
                                    // The repo link reopens this same activity class with the repo
                                    // category, so the onCreate branch below handles it.
                                    page.setOnOpenRepo {
                                        act.startActivity(Intent(act, act.javaClass).putExtra("action_bar_title", "规则仓库").putExtra(EXTRA_COPY_PAGE, EXTRA_COPY_VALUE).putExtra(EXTRA_COPY_CATEGORY, CATEGORY_RULE_REPO))
                                    }
                                    page.attach()
                                }.onFailure { L.w("Settings", "custom rules toolbar unavailable: $it") }
                                // Returning early skips the generic title step further down.
                                return@intercept null
                            }
                        }
                    }
                    if (act is Activity && act.intent.getStringExtra(EXTRA_COPY_PAGE) == EXTRA_COPY_VALUE && copyDirectCategory(act) == CATEGORY_RULE_REPO) {
                        setTitle(act, "规则仓库")
                        runCatching { customPages.getOrPut(act) { CustomRulesPage(act) }.attachRepoLink() }
                            .onFailure { L.w("Settings", "rule repo toolbar unavailable: $it") }
                        return@intercept null
                    }
                    // Title choice on a copy-direct page: the repo title for the repo category,
                    // the title of a section that opens a page, or the category key itself when a
                    // custom rule uses it as pageId. With no category it is the copy-direct title,
                    // and any other launch gets TITLE. For example, category foo that is not a
                    // section but is used by a custom rule's pageId gives the title foo.
                    val title = runCatching {
                        val intent = act.javaClass.getMethod("getIntent").invoke(act)
                        val page = intent.javaClass.getMethod("getStringExtra", String::class.java).invoke(intent, EXTRA_COPY_PAGE)
                        if (EXTRA_COPY_VALUE == page as? String) {
                            if (copyDirectCategory(act!!) == CATEGORY_RULE_REPO) {
                                "规则仓库"
                            } else {
                                copyDirectCategory(act)?.let { key ->
                                    (act as? Context)?.let { ctx ->
                                        CopyDirectCatalog.read(ctx).sections
                                            .firstOrNull { it.key == key && it.opensPage }?.title
                                            ?: key.takeIf { CustomRules.read(ctx).any { it.pageId == key } }
                                    }
                                } ?: "复制直达"
                            }
                        } else {
                            TITLE
                        }
                    }.getOrDefault(TITLE)
                    setTitle(act!!, title)
                    null
                }

                L.i("Settings", "DevModeActivity.onCreate hooked")
            }
        }

        /**
         * For the custom_rules and repo categories, the rules UI is put into the fragment's
         * container. The container is the root view when it is a FrameLayout, otherwise its
         * list_container child. Other pages are returned unchanged.
         */
        cls(cl, "miuix.preference.PreferenceFragment")?.let { oc ->
            method(oc, "onViewCreated", View::class.java, Bundle::class.java)?.let { mm ->
                api.hook(mm).intercept { c ->
                    val r = c.proceed()
                    val frag = c.thisObject ?: return@intercept r
                    val act = callNoArgs(frag, "getActivity") as? Activity ?: return@intercept r
                    if (act.intent.getStringExtra(EXTRA_COPY_PAGE) != EXTRA_COPY_VALUE) return@intercept r
                    val rootView = c.getArg(0) as? View ?: return@intercept r
                    val container = rootView as? FrameLayout
                        ?: (rootView.findViewById<View>(android.R.id.list_container) as? FrameLayout)
                        ?: return@intercept r
                    runCatching {
                        when (copyDirectCategory(act)) {
                            "custom_rules" -> customPages.getOrPut(act) { CustomRulesPage(act) }.attachList(container)
                            CATEGORY_RULE_REPO -> customPages.getOrPut(act) { CustomRulesPage(act) }.attachRepo(container)
                        }
                    }.onFailure { L.w("Settings", "rule page view: $it") }
                    r
                }
            }
        }

        /**
         * After the host builds the dev-mode preferences, either the copy-direct page or the
         * module settings is embedded in them.
         */
        cls(cl, DEV_FRAG)?.let { oc ->
            methodAny(oc, "onCreatePreferences")?.let { mm ->
                api.hook(mm).intercept { c ->
                    c.proceed()
                    val frag = c.thisObject ?: return@intercept null
                    runCatching { ensureDevPage(frag) }
                        .onFailure { L.w("Settings", "dev page inject failed: $it") }
                    null
                }

                L.i("Settings", "DevModeFragment.onCreatePreferences hooked")
            }
        }
    }

    /**
     * Reads mDevPreference from the main fragment through fieldDeep. Returns null when the field
     * is missing or cannot be read.
     */
    private fun devEntry(main: Any?): Any? {
        val f = fieldDeep(main, "mDevPreference") ?: return null
        return runCatching { f.get(main) }.getOrNull()
    }

    /**
     * Makes the host's dev entry show TITLE with no summary and forces it visible, whatever the
     * host set.
     */
    private fun renameDevEntry(main: Any?) {
        val entry = devEntry(main) ?: return

        entry.setAny("setTitle", CharSequence::class.java, TITLE)

        entry.setAny("setSummary", CharSequence::class.java, null)

        entry.setAny("setVisible", BOOL, true)
    }

    /**
     * Adds the dev entry to mCommonSettingsCategory. Nothing happens if either one is missing, and
     * addPref's result is ignored.
     */
    private fun reAddDevEntry(main: Any?) {
        if (main == null) return
        val category = fieldDeep(main, "mCommonSettingsCategory")
            ?.let { f -> runCatching { f.get(main) }.getOrNull() }
        val entry = devEntry(main)
        if (category != null && entry != null) {
            category.addPref(entry)
        }
    }

    /**
     * Long-press-then-move drag starter, with its state kept per listener. Touch-down arms it and
     * posts a check after the system long-press timeout. If the row is still armed, attached,
     * pressed and bound to this same entry, drag mode starts and the parent stops intercepting.
     * The first move past touch slop disarms it. In drag mode, that move starts a drag with the
     * entry as localState. A move past slop before the timeout just scrolls, because the posted
     * check then sees armed as false.
     */
    private fun sortTouchListener(entry: SecondaryDragRow): View.OnTouchListener {
        var dragState = false; var armed = false; var sx = 0f; var sy = 0f
        var pending: Runnable? = null
        return View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    armed = true; dragState = false; sx = event.rawX; sy = event.rawY
                    // Removes a check still pending from an earlier gesture so it cannot fire
                    // during this one.
                    pending?.let(view::removeCallbacks)
                    pending = Runnable {
                        // The identity check stops a recycled view, now bound to another row, from
                        // entering drag mode for the old entry.
                        if (armed && view.isAttachedToWindow && view.isPressed && secondaryBoundViews[view] === entry) {
                            dragState = true
                            view.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                    view.postDelayed(pending, ViewConfiguration.getLongPressTimeout().toLong())
                    // Returning false keeps the row's own pressed and click handling working.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (armed) {
                        val dx = event.rawX - sx; val dy = event.rawY - sy
                        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                        // Compares squared distances. With slop 8, a move of dx 6 and dy 6 gives
                        // 72, which is above 64 and counts as leaving the slop.
                        if (dx * dx + dy * dy > slop * slop) {
                            armed = false
                            val startDrag = dragState
                            if (startDrag) view.parent?.requestDisallowInterceptTouchEvent(false)
                            dragState = false
                            // The clip is an empty text item. The dragged row's identity travels
                            // in localState, which the drop listener reads.
                            if (startDrag && view.startDragAndDrop(ClipData.newPlainText("排序", ""), View.DragShadowBuilder(view), entry, 0)) {
                                view.isPressed = false
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                return@OnTouchListener true
                            }
                        }
                    }
                    false
                }
                else -> {
                    // Up, cancel and any other action end the gesture, cancel the pending check
                    // and give touch interception back to the parent.
                    armed = false
                    pending?.let(view::removeCallbacks)
                    if (dragState) view.parent?.requestDisallowInterceptTouchEvent(false)
                    dragState = false
                    false
                }
            }
        }
    }

    /**
     * Reads EXTRA_COPY_CATEGORY from the activity's intent by reflection. Null when the extra is
     * absent or any call fails.
     */
    private fun copyDirectCategory(act: Any): String? = runCatching {
        act.javaClass.getMethod("getIntent").invoke(act).let {
            it.javaClass.getMethod("getStringExtra", String::class.java).invoke(it, EXTRA_COPY_CATEGORY) as? String
        }
    }.getOrNull()

    /**
     * True only when the fragment's activity was launched with the copy-direct page extra. False
     * if there is no activity or reflection fails.
     */
    private fun isCopyDirectPage(frag: Any): Boolean {
        return runCatching {
            val act = callNoArgs(frag, "getActivity") ?: return false
            val intent = act.javaClass.getMethod("getIntent").invoke(act)
            val page = intent.javaClass.getMethod("getStringExtra", String::class.java).invoke(intent, EXTRA_COPY_PAGE)
            EXTRA_COPY_VALUE == page as? String
        }.getOrDefault(false)
    }

    /**
     * A copy-direct launch gets the copy-direct content only. Otherwise the dev page is retitled,
     * the server rows are relabelled and moved first, the dev switch and OCR server row are
     * hidden, and the module switches are embedded once.
     */
    private fun ensureDevPage(frag: Any) {
        val ctx = prefContext(frag) ?: return

        val root = callNoArgs(frag, "getPreferenceScreen") ?: return

        if (isCopyDirectPage(frag)) {
            injectCopyDirectIntoDev(ctx, frag, root,
                callNoArgs(frag, "getActivity")?.let { copyDirectCategory(it) })
            return
        }

        root.setAny("setTitle", CharSequence::class.java, TITLE)

        val servers =
            mapOf(
                "server_preview_pref" to
                    "环境云端接口指向预览服务器，可能不稳定。",
                "server_staging_pref" to
                    "环境云端接口指向预发布服务器，可能不稳定。"
            )

        servers.forEach { (k, s) ->
            findPref(frag, k)?.setAny("setSummary", CharSequence::class.java, s)
        }

        // server_preview_pref is required, because its parent group and class are where and how
        // the module switches are created.
        val preview = findPref(frag, "server_preview_pref") ?: run {
            L.w("Settings", "server_preview_pref missing, skip inject")
            return
        }

        callNoArgs(preview, "getParent")?.let { hostCategory[frag] = it }

        prefClass[frag] = preview.javaClass

        // Order -1000 puts the two server rows ahead of the embedded switches, whose orders start
        // at 0.
        arrayOf("server_preview_pref", "server_staging_pref").forEach { k ->
            findPref(frag, k)?.setAny("setOrder", INT, -1000)
        }

        hideDevSwitch(frag)

        findPref(frag, "ocr_use_server_pref")
            ?.setAny("setVisible", BOOL, false)

        val cat = hostCategory[frag] ?: run {
            L.w("Settings", "host category missing")

            return
        }

        // The once-per-fragment guard, so a second onCreatePreferences on the same fragment adds
        // no duplicates.
        if (injected[frag] == null) {
            injected[frag] = addSwitches(ctx, cat, prefClass[frag]!!)

            L.i("Settings", "module switches embedded")
        }
    }

    private fun hideDevSwitch(frag: Any) {
        val p = findPref(frag, DEV_PREF_KEY) ?: run {
            L.w("Settings", "dev switch not found by key $DEV_PREF_KEY")
            return
        }

        val parent = callNoArgs(p, "getParent")
        if (parent != null && parent.removePref(p)) {
            L.i("Settings", "dev switch removed")
        } else {
            p.setAny("setVisible", BOOL, false)
        }
    }

    /**
     * Creates one switch per Config.SWITCHES entry with increasing order. The two hold-delay
     * dropdowns come right after the SCREEN_HOLD switch. With SCREEN_HOLD second, the switches get
     * orders 0 and 1, the dropdowns 2 and 3, and the next switch 4. Only switches that were added
     * are returned, and the dropdowns are not in the list.
     */
    private fun addSwitches(
        ctx: Context,
        cat: Any,
        cls: Class<*>
    ): MutableList<Any> {
        val out = mutableListOf<Any>()

        var n = 0

        Config.SWITCHES.forEach { s ->
            val p = newPref(cls, ctx) ?: return@forEach

            p.setKey(s.key)

            p.setAny("setTitle", CharSequence::class.java, s.title)
            p.setAny("setSummary", CharSequence::class.java, s.summary)

            // Not persistent, so the host's preference storage is unused. The checked state comes
            // from Config and changes go back through the listener.
            p.setAny("setPersistent", BOOL, false)

            p.setAny("setChecked", BOOL, Config.get(ctx, s.key))

            p.setAny("setOrder", INT, n++)

            bindChangeListener(cls, p, s)

            if (cat.addPref(p)) {
                out.add(p)
                if (s.key == Config.SCREEN_HOLD) {
                    addHoldDelay(ctx, cat, n++, false)
                    addHoldDelay(ctx, cat, n++, true)
                }
            }

        }

        L.i("Settings", "embedded ${out.size} switches")

        return out
    }

    /**
     * Builds a MIUIX DropDownPreference for the normal hold delay, or for the extra forced-hold
     * time when extra is true. Returns null if the class, constructor or listener interface is
     * missing or any step throws.
     */
    private fun addHoldDelay(ctx: Context, category: Any, order: Int, extra: Boolean): Any? {
        val dropCls = cls(hostLoader ?: return null, "miuix.preference.DropDownPreference")
            ?: return null
        // Uses the category's own context when it can get one, otherwise the fragment context.
        val pref = newPref(dropCls, (callNoArgs(category, "getContext") as? Context) ?: ctx) ?: return null
        val listenerCls = changeListener ?: return null
        return runCatching {
            val key = if (extra) Config.FORCE_HOLD_EXTRA else Config.NATIVE_HOLD_DELAY
            val choices = if (extra) Config.FORCE_HOLD_EXTRA_CHOICES else Config.NATIVE_HOLD_CHOICES
            // Labels show each choice in ms, prefixed with + for the extra delay. A choice of 200
            // gives label +200 ms and entry value 200.
            val labels = choices.map { "${if (extra) "+" else ""}$it ms" }.toTypedArray<CharSequence>()
            val values = choices.map { it.toString() }.toTypedArray<CharSequence>()
            pref.setKey(key)
            pref.setFieldDeep("mPersistent", false)
            dropCls.getMethod("setTitle", CharSequence::class.java).invoke(pref, if (extra) "强制抓取长按时间" else "普通抓取长按时间")
            dropCls.getMethod("setSummary", CharSequence::class.java).invoke(pref, if (extra) "在普通抓取长按时间上增加的等待时间" else "设置按住多久后读取应用内容")
            dropCls.getMethod("setOrder", INT).invoke(pref, order)
            dropCls.getMethod("setEntries", Array<CharSequence>::class.java).invoke(pref, labels)
            dropCls.getMethod("setEntryValues", Array<CharSequence>::class.java).invoke(pref, values)
            dropCls.getMethod("setValue", String::class.java).invoke(pref, (if (extra) Config.forceHoldExtra(ctx) else Config.nativeHoldDelay(ctx)).toString())
            // args[1] is the new value string. A non-number, a value not among the choices, or a
            // failed global write returns false, so the dropdown keeps its old value. A
            // normal-delay change is also passed on through Config.syncNativeHold.
            val proxy = java.lang.reflect.Proxy.newProxyInstance(listenerCls.classLoader, arrayOf(listenerCls)) { _, _, args ->
                val value = (args?.getOrNull(1) as? String)?.toIntOrNull()
                if (value == null || value !in choices) false else {
                    if (!Config.putGlobalString(ctx, key, value.toString())) false
                    else {
                        if (!extra) Config.syncNativeHold(ctx)
                        true
                    }
                }
            }
            dropCls.getMethod("setOnPreferenceChangeListener", listenerCls).invoke(pref, proxy)
            pref.setFieldDeep("mCardEnable", true)
            if (!category.addPref(pref)) null else pref.also { L.i("Settings", "hold delay dropdown added to developer category") }
        }.onFailure { L.w("Settings", "hold delay dropdown: ${it.cause ?: it}") }.getOrNull()
    }

    /**
     * Adds a copy-direct entry right after enable_clipboard_pref in that switch's parent. It does
     * nothing if that switch is missing or the entry key already exists, so repeated
     * onCreatePreferences calls add only one entry.
     */
    private fun injectCopyDirectMenu(frag: Any) {
        val act = callNoArgs(frag, "getActivity") as? Activity
        if (act != null) pages.add(act)
        val ctx = prefContext(frag) ?: return
        val sw = findPref(frag, "enable_clipboard_pref") ?: return
        if (findPref(frag, "prirafen_copy_direct_entry") != null) return
        // Without a text preference class, the clipboard switch's own class is used for the entry.
        val clickCls = textPrefCls ?: sw.javaClass
        val pref = newPref(clickCls, ctx) ?: return
        pref.setKey("prirafen_copy_direct_entry")
        pref.setAny("setTitle", CharSequence::class.java, "复制直达")
        pref.setAny("setPersistent", BOOL, false)
        pref.setAny("setOrder", INT, ((callNoArgs(sw, "getOrder") as? Int) ?: 0) + 1)
        val activityContext = callNoArgs(frag, "getActivity") as? Context
        // The click opens DEV_ACT with the copy-direct extra, after
        // InvokeHook.beforeCopyDirectPage. It returns false when the host loader or activity class
        // is missing or the launch throws.
        bindClick(clickCls, pref) {
            val hookLoader = hostLoader ?: return@bindClick false
            val devActivity = cls(hookLoader, DEV_ACT) ?: return@bindClick false
            runCatching {
                InvokeHook.beforeCopyDirectPage(activityContext ?: ctx)
                (activityContext ?: ctx).startActivity(Intent(activityContext ?: ctx, devActivity)
                    .putExtra("action_bar_title", "复制直达")
                    .putExtra(EXTRA_COPY_PAGE, EXTRA_COPY_VALUE))
            }.onFailure { L.w("Settings", "open copy direct: $it") }.isSuccess
        }
        val parent = callNoArgs(sw, "getParent") ?: return
        if (parent.addPref(pref)) L.i("Settings", "copy direct entry embedded")
    }

    /**
     * Fills the dev page for a copy-direct launch. The repo category adds nothing, because its
     * view comes from the onViewCreated hook. custom_rules only registers a refresh. Any other key
     * builds that section's page. A null key builds the top-level menu of pages, switches and
     * custom rules.
     */
    private fun injectCopyDirectIntoDev(ctx: Context, frag: Any, root: Any, categoryKey: String?) {
        val preview = findPref(frag, "server_preview_pref")
        // Entries go into server_preview_pref's parent group, or the screen root when that
        // preference is gone.
        val parentCat = (preview?.let { callNoArgs(it, "getParent") }
            ?: root)
        // The switch class is the preview row's class when present, else MIUIX, else AndroidX. The
        // category class is resolved the same way from the preview row's parent.
        val checkCls = preview?.javaClass
            ?: hostLoader?.let { cls(it, MIUIX_CHECKBOX) }
            ?: hostLoader?.let { cls(it, ANDX_CHECKBOX) }
            ?: run { L.w("Settings", "copy direct: checkbox class missing"); return }
        val catCls = preview?.let { callNoArgs(it, "getParent") }?.javaClass
            ?: hostLoader?.let { cls(it, MIUIX_CATEGORY) }
            ?: hostLoader?.let { cls(it, ANDX_CATEGORY) }
            ?: run { L.w("Settings", "copy direct: category class missing"); return }
        // 清掉所有原开发者模式项，只留复制直达
        arrayOf(DEV_PREF_KEY, "server_preview_pref", "server_staging_pref",
            "ocr_use_server_pref").forEach { k ->
            findPref(frag, k)?.let { p -> callNoArgs(p, "getParent")?.removePref(p) }
        }

        // The original dev rows above are removed first, so every copy-direct variant starts from
        // an empty list.
        if (categoryKey == CATEGORY_RULE_REPO) return
        if (categoryKey == "custom_rules") {
            val act = callNoArgs(frag, "getActivity") as? Activity ?: return
            val page = customPages.getOrPut(act) { CustomRulesPage(act) }
            refreshDirectPages[act] = page::refresh; return
        }
        val snapshot = CopyDirectCatalog.read(ctx)
        if (categoryKey != null) {
            val section = snapshot.sections.firstOrNull { it.key == categoryKey && it.opensPage }
            val custom = CustomRules.read(ctx).filter { it.pageId == categoryKey }
            // With no matching page section and no custom rule on this page, it returns after
            // clearing and sets no title.
            val title = section?.title ?: categoryKey.takeIf { custom.isNotEmpty() } ?: return
            root.setAny("setTitle", CharSequence::class.java, title)
            // A section page has a group with the section's master switch, then a group listing
            // its rules that are not on the secondary page, deduplicated by key.
            section?.let { s ->
                val switchGroup = newPref(catCls, ctx) ?: return
                parentCat.addPref(switchGroup)
                addDirectPref(ctx, switchGroup, checkCls, "prirafen_cd_sw_${s.key}", s.title, s.summary, s.key, 0)
                val appsGroup = newPref(catCls, ctx) ?: return
                appsGroup.setAny("setTitle", CharSequence::class.java, "支持打开的应用")
                parentCat.addPref(appsGroup)
                val display = snapshot.rules
                    .filter { it.section == s.key && !it.onSecondary && it.key.isNotEmpty() }
                    .distinctBy { it.key }
                display.forEachIndexed { order, rule -> addDirectPref(ctx, appsGroup, checkCls, "prirafen_cd_app_${rule.key}", rule.name, null, rule.key, order) }
                L.i("Settings", "copy direct category embedded (${s.title}, ${display.size} apps)")
            }
            if (custom.isNotEmpty()) {
                val group = newPref(catCls, ctx) ?: return
                // The custom rules group gets a heading only when a section group is shown above
                // it.
                if (section != null) group.setAny("setTitle", CharSequence::class.java, "自定义规则")
                parentCat.addPref(group)
                custom.forEach { row -> addCustomRulePref(ctx, group, checkCls, row, row.switchTitle.ifEmpty { row.name }, editor(frag)) }
            }
            return
        }
        root.setAny("setTitle", CharSequence::class.java, "复制直达")
        val activity = callNoArgs(frag, "getActivity") as? Activity ?: return
        val clickCls = textPrefCls ?: checkCls
        // Saved row order is stored under the key rows as a JSON array of preference keys.
        val prefs = ctx.getSharedPreferences("prirafen_copy_direct_order", Context.MODE_PRIVATE)
        // The custom rule list from the last build. refresh returns early when the list is
        // unchanged, so a resume without edits keeps the rows.
        var customItems: List<RuleFormat.Entry>? = null
        // Builds a click entry that opens the copy-direct page for target.
        fun page(key: String, title: String?, target: String): Any? = newPref(clickCls, ctx)?.also {
            it.setKey(key)
            it.setAny("setTitle", CharSequence::class.java, title)
            it.setAny("setPersistent", BOOL, false)
            bindClick(clickCls, it) { openCopyDirectPage(activity, target) }
        }
        // Each key's position in order becomes its preference order. Keys with no built preference
        // are skipped.
        fun applyOrder(order: List<String>, pages: Map<String, Any>) = order.forEachIndexed { index, key ->
            pages[key]?.setAny("setOrder", INT, index)
        }
        fun refresh() {
            // Only rules with a pageId or a switch title appear on this menu.
            val rows = CustomRules.read(ctx).filter { it.pageId.isNotEmpty() || it.switchTitle.isNotEmpty() }
            if (rows == customItems) return
            customItems = rows
            // Clears the group before rebuilding, so entries from the previous build do not stay.
            parentCat.clearPrefs()
            val targets = linkedMapOf<String, Any>()
            val directCats = linkedSetOf<String>()
            // targets maps every key to its preference, in creation order. directCats holds the
            // page entries, which are added to the group at the end. The switches attach
            // themselves when created.
            page("prirafen_custom_rules_entry", "自定义规则", "custom_rules")?.let { targets["prirafen_custom_rules_entry"] = it; directCats.add("prirafen_custom_rules_entry") }
            snapshot.sections.filter { it.opensPage }.forEach { section ->
                val key = "prirafen_cd_cat_${section.key}"
                page(key, section.title, section.key)?.let { targets[key] = it; directCats.add(key) }
            }
            val builtin = snapshot.sections.map { it.key }.toSet()
            // A custom pageId that matches no built-in section gets its own page entry, titled by
            // the id. Each id appears once.
            rows.map { it.pageId }.filter { it.isNotEmpty() && it !in builtin }.distinct().forEach { key ->
                page("prirafen_cd_custom_page_$key", key, key)?.let { targets["prirafen_cd_custom_page_$key"] = it; directCats.add("prirafen_cd_custom_page_$key") }
            }
            snapshot.sections.filterNot { it.opensPage }.forEach { section ->
                addDirectPref(ctx, parentCat, checkCls, "prirafen_cd_sw_${section.key}", section.title, section.summary, section.key, 0)?.let { targets["prirafen_cd_sw_${section.key}"] = it }
            }
            val directApps = snapshot.rules
                .filter { it.onSecondary && it.key.isNotEmpty() }
                .distinctBy { it.key }
            directApps.forEach { rule ->
                addDirectPref(ctx, parentCat, checkCls, "prirafen_cd_app_${rule.key}", rule.name, null, rule.key, 0)?.let { targets["prirafen_cd_app_${rule.key}"] = it }
            }
            rows.filter { it.pageId.isEmpty() }.forEach { row ->
                addCustomRulePref(ctx, parentCat, checkCls, row, row.switchTitle, editor(frag))?.let { targets["prirafen_custom_rule_${row.id}"] = it }
            }
            // Saved keys are deduplicated and filtered to entries that still exist. Unreadable
            // JSON gives an empty order.
            val order = runCatching {
                val array = JSONArray(prefs.getString("rows", "[]"))
                List(array.length()) { array.getString(it) }.distinct().filter(targets::containsKey).toMutableList()
            }.getOrDefault(mutableListOf())
            // Keys missing from the saved order are inserted as follows. The custom rules entry
            // goes at 0. A page entry goes right after the last page entry already in the order,
            // or at 0 when there is none. Anything else is appended. With order [prirafen_cd_cat_a,
            // prirafen_cd_sw_x] and a new prirafen_cd_cat_b, indexOfLast gives 0, so it lands at 1.
            targets.keys.filterNot(order::contains).forEach { key ->
                val index = when {
                    key == "prirafen_custom_rules_entry" -> 0
                    key in directCats -> order.indexOfLast(directCats::contains) + 1
                    else -> order.size
                }
                order.add(index, key)
            }
            // from is found before the removal. With [a,b,c], move(c,a) gives [c,a,b], while
            // move(a,c) gives [b,c,a]. A row dragged down lands after its target. The new order is
            // saved and applied at once.
            val move: (String, String) -> Unit = { moved, target ->
                val from = order.indexOf(target)
                if (moved != target && from >= 0 && order.remove(moved)) {
                    order.add(from, moved)
                    prefs.edit().putString("rows", JSONArray(order).toString()).apply()
                    applyOrder(order, targets)
                }
            }
            // Every entry shares this refresh's move lambda, which is how the drop listener tells
            // its rows apart from those of other lists.
            targets.forEach { (id, pref) ->
                secondaryDragRows[pref] = SecondaryDragRow(id, move)
                if (id in directCats) parentCat.addPref(pref)
            }
            applyOrder(order, targets)
        }
        // Registered so onPostResume rebuilds the list after rules were edited on another page.
        refreshDirectPages[activity] = ::refresh
        refresh()
        L.i("Settings", "copy direct category entries embedded")
    }

    /**
     * Opens DEV_ACT as a copy-direct page for id. Returns whether the launch went through without
     * an exception.
     */
    private fun openCopyDirectPage(act: Activity, id: String): Boolean =
        runCatching {
            val devActivity = checkNotNull(hostLoader?.let { cls(it, DEV_ACT) })
            act.startActivity(Intent(act, devActivity).putExtra("action_bar_title", "复制直达")
                .putExtra(EXTRA_COPY_PAGE, EXTRA_COPY_VALUE).putExtra(EXTRA_COPY_CATEGORY, id))
        }.onFailure { L.w("Settings", "open copy direct page: $it") }.isSuccess

    // A tap on a custom rule's row opens its editor on this page's activity.
    private fun editor(frag: Any): ((String) -> Unit)? = (callNoArgs(frag, "getActivity") as? Activity)
        ?.let { act -> { id -> customPages.getOrPut(act) { CustomRulesPage(act) }.edit(id) } }

    /**
     * The key is CUSTOM_RULE_PREF plus the rule id, which the bind hook strips to get the id back.
     * The change listener returns whether CustomRules.setEnabled succeeded. The preference is
     * returned only if the group accepted it.
     */
    private fun addCustomRulePref(
        ctx: Context,
        group: Any,
        cls: Class<*>,
        row: RuleFormat.Entry,
        title: String?,
        edit: ((String) -> Unit)? = null
    ): Any? = newPref(cls, ctx)?.also {
        it.setKey("$CUSTOM_RULE_PREF${row.id}")
        edit?.let { onEdit -> customRuleEdits[it] = onEdit }
        it.setAny("setTitle", CharSequence::class.java, title)
        it.setAny("setPersistent", BOOL, false)
        it.setAny("setChecked", BOOL, row.enabled)
        val listenerCls = changeListener
        if (listenerCls != null) {
            val proxy = java.lang.reflect.Proxy.newProxyInstance(
                listenerCls.classLoader,
                arrayOf(listenerCls)
            ) { _, _, args ->
                runCatching { CustomRules.setEnabled(ctx, row.id, args[1] as Boolean) }
                    .onFailure { L.w("Settings", "custom rule switch: $it") }
                    .isSuccess
            }
            setOn(cls, it, "setOnPreferenceChangeListener", listenerCls, proxy)
        }
    }?.takeIf { group.addPref(it) }

    /**
     * The initial checked state comes from Settings.Secure under secureKey. A missing setting or a
     * read failure counts as on. The preference is returned only if the group accepted it.
     */
    private fun addDirectPref(
        ctx: Context,
        group: Any,
        cls: Class<*>,
        key: String,
        label: String?,
        summary: String?,
        secureKey: String,
        order: Int
    ): Any? = newPref(cls, ctx)?.also {
        it.setKey(key)
        it.setAny("setTitle", CharSequence::class.java, label)
        if (summary != null) it.setAny("setSummary", CharSequence::class.java, summary)
        it.setAny("setPersistent", BOOL, false)
        it.setAny("setOrder", INT, order)
        val on = runCatching {
            Settings.Secure.getInt(ctx.contentResolver, secureKey, 1) != 0
        }.getOrDefault(true)
        it.setAny("setChecked", BOOL, on)
        bindSecureChangeListener(cls, it, secureKey)
    }?.takeIf { group.addPref(it) }

    /**
     * Stores the new state as 1 or 0 in Settings.Secure. It always returns true, so the switch
     * moves even when the write fails, which is only logged.
     */
    private fun bindSecureChangeListener(startCls: Class<*>, pref: Any, key: String) {
        val lc = changeListener ?: return
        val proxy = java.lang.reflect.Proxy.newProxyInstance(lc.classLoader, arrayOf(lc)) { _, _, args ->
            val on = args[1] == true
            runCatching {
                val ctx = Runtime.ctx()
                Settings.Secure.putInt(ctx?.contentResolver, key, if (on) 1 else 0)
            }.onFailure { L.w("Settings", "secure put $key: $it") }
            L.i("Settings", "copyDirect $key -> $on")
            true
        }
        setOn(startCls, pref, "setOnPreferenceChangeListener", lc, proxy)
    }

    /**
     * Wraps onClick as the host's click-listener interface. Its Boolean result becomes the
     * listener's return value.
     */
    private fun bindClick(startCls: Class<*>, pref: Any, onClick: () -> Boolean) {
        val click = hostLoader?.let { cls(it, CLICK_LISTENER) } ?: run {
            L.w("Settings", "OnPreferenceClickListener missing")
            return
        }
        setOn(startCls, pref, "setOnPreferenceClickListener", click,
            java.lang.reflect.Proxy.newProxyInstance(click.classLoader, arrayOf(click)) { _, _, _ -> onClick() })
    }

    /**
     * Context from getContext, then requireContext, then Runtime.of.
     */
    private fun prefContext(frag: Any): Context? =
        (callNoArgs(frag, "getContext") as? Context)
            ?: (callNoArgs(frag, "requireContext") as? Context)
            ?: Runtime.of(frag)

    /**
     * Writes the switch value through Config.set. A non-Boolean argument counts as false, and the
     * change is always accepted.
     */
    private fun bindChangeListener(
        startCls: Class<*>,
        pref: Any,
        s: SwitchMeta
    ) {
        val lc = changeListener ?: return

        val proxy =
            java.lang.reflect.Proxy.newProxyInstance(
                lc.classLoader,
                arrayOf(lc)
            ) { _, _, args ->
                val on = args[1] as? Boolean ?: false

                Runtime.ctx()?.let { ctx -> Config.set(ctx, s.key, on) }

                L.i("Settings", "${s.key} -> $on")

                true
            }

        setOn(
            startCls,
            pref,
            "setOnPreferenceChangeListener",
            lc,
            proxy
        )
    }

    /**
     * Looks up name, with paramType, from startCls up towards Object and invokes the first match.
     * An invocation error is logged, not thrown. getMethod already includes inherited public
     * methods, so the first class usually matches.
     */
    private fun setOn(
        startCls: Class<*>,
        target: Any,
        name: String,
        paramType: Class<*>,
        value: Any?
    ) {
        var c: Class<*>? = startCls

        while (c != null && c.name != "java.lang.Object") {
            val cur: Class<*> = c
            val m = runCatching { cur.getMethod(name, paramType) }.getOrNull()

            if (m != null) {
                runCatching {
                    m.invoke(target, value)
                }.onFailure {
                    L.w("Settings", "$name: $it")
                }

                return
            }

            c = c.superclass
        }

        L.w("Settings", "$name not found from ${startCls.name}")
    }

    /**
     * Constructs through the (Context, AttributeSet) constructor with null attributes. Logs and
     * returns null when that constructor is missing or throws.
     */
    private fun newPref(
        cls: Class<*>,
        ctx: Context
    ): Any? = runCatching {
        cls.getConstructor(
            Context::class.java,
            AttributeSet::class.java
        ).newInstance(ctx, null)
    }.onFailure {
        L.w("Settings", "construct ${cls.simpleName}: $it")
    }.getOrNull()

    /**
     * Writes mKey directly instead of calling a setter, and sets mId to Long.MAX_VALUE with mHasId
     * false.
     */
    private fun Any?.setKey(k: String?) {
        if (this == null) return

        setFieldDeep("mKey", k)

        setFieldDeep("mId", Long.MAX_VALUE)

        setFieldDeep("mHasId", false)
    }

    /**
     * getDeclaredField sees only one class's own fields, so the loop walks up to the first class
     * that declares name. A failed set is ignored silently.
     */
    private fun Any?.setFieldDeep(name: String, v: Any?) {
        if (this == null) return
        var c: Class<*>? = javaClass

        while (c != null && c.name != "java.lang.Object") {
            val cur: Class<*> = c
            val f = runCatching { cur.getDeclaredField(name) }.getOrNull()
            if (f != null) {
                f.isAccessible = true

                runCatching { f.set(this, v) }

                return
            }

            c = c.superclass
        }
    }

    /**
     * Calls the public one-argument method name on this, searching from its class upward. A
     * missing method or a throwing call is ignored silently. A null value works for object
     * parameters such as CharSequence.
     */
    private fun Any?.setAny(
        name: String,
        paramType: Class<*>?,
        value: Any?
    ) {
        if (this == null) return
        runCatching {
            var c: Class<*>? = javaClass

            while (c != null && c.name != "java.lang.Object") {
                val cur: Class<*> = c
                val m =
                    runCatching {
                        cur.getMethod(name, paramType)
                    }.getOrNull()

                if (m != null) {
                    m.invoke(this, value)

                    return@runCatching
                }

                c = c.superclass
            }
        }
    }

    /**
     * Uses the first public one-parameter addPreference. True only when that call returns Boolean
     * true. False when no such method exists or the call throws.
     */
    private fun Any.addPref(pref: Any): Boolean {
        val m = javaClass.methods
            .firstOrNull { m ->
                m.name == "addPreference" &&
                    m.parameterTypes.size == 1
            }
            ?: return false
        return runCatching {
            m.invoke(this, pref) == true
        }.onFailure { t ->
            L.w(
                "Settings",
                "addPreference failed: ${t.cause ?: t}"
            )
        }.getOrDefault(false)
    }

    /**
     * Removes children from the last index down, so a removal never shifts an index still to be
     * read.
     */
    private fun Any.clearPrefs() {
        val count = callNoArgs(this, "getPreferenceCount") as Int
        val get = javaClass.getMethod("getPreference", INT)
        for (i in count - 1 downTo 0) {
            removePref(get.invoke(this, i))
        }
    }

    /**
     * Reports true when removePreference did not throw, whatever it returned.
     */
    private fun Any.removePref(pref: Any): Boolean {
        val m = javaClass.methods.firstOrNull {
            it.name == "removePreference" && it.parameterTypes.size == 1
        } ?: return false
        return runCatching { m.invoke(this, pref) }.isSuccess
    }

    /**
     * Uses the fragment's one-argument findPreference that takes a String or CharSequence. Null
     * when there is no such method.
     */
    private fun findPref(
        frag: Any,
        key: String
    ): Any? {
        val m = frag.javaClass.methods.firstOrNull { method ->
            method.name == "findPreference" &&
                method.parameterTypes.size == 1 &&
                (method.parameterTypes[0] == String::class.java ||
                    method.parameterTypes[0] == CharSequence::class.java)
        } ?: return null

        return runCatching {
            // A String key fits both String and CharSequence overloads. Null on failure.
            m.invoke(frag, key)
        }.getOrNull()
    }

    /**
     * Sets the activity title by reflection. A failure is logged and ignored.
     */
    private fun setTitle(activity: Any, title: String) {
        runCatching {
            activity.javaClass.getMethod("setTitle", CharSequence::class.java).invoke(activity, title)
        }.onFailure { L.w("Settings", "setTitle: $it") }
    }
}
