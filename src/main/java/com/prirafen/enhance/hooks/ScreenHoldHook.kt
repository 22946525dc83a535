/*
 * Watches touchscreen pointer events inside the window manager's process and, when a finger (or
 * two fingers, by setting) stays still long enough over an eligible app window, can pilfer the
 * gesture and/or start a service in the host package with the target component and coordinates.
 * install hooks WindowManagerService.systemReady and the first updateFocusedWindowLocked call;
 * each posts attach, which registers a proxy pointer listener that feeds an Observer. The Observer
 * tracks one hold at a time and posts a delayed fire runnable that re-validates the hold before
 * acting. Screen, user and settings changes call refreshMonitor, which swaps the plain listener
 * for a gesture input monitor while suppression is wanted, and back again. retire stops delivery
 * and posts teardown, and no attach runs after it.
 */
package com.prirafen.enhance.hooks

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.PointF
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Screen hold capture in system_server via a `PointerEventListener`.
 */
object ScreenHoldHook {
    /**
     * Service class in Config.HOST that request starts explicitly; a start counts as success only
     * when this exact component comes back.
     */
    const val SERVICE = "com.miui.contentextension.services.TextContentExtensionService"
    const val ACTION = "com.prirafen.enhance.SCREEN_HOLD"
    /**
     * System setting that must equal 1 (default 0) for enabled() to pass.
     */
    const val K_ENABLED = "content_catcher_network_enabled_content_extension"

    // retire() detaches the observer; once retired, nothing attaches again.
    @Volatile private var retired = false
    /**
     * Published only at the end of a successful attach and cleared by retire.
     */
    @Volatile private var windowManager: Any? = null
    fun currentWindowManager(): Any? = windowManager
    /**
     * Returns null when the lookup finds no field or the value is not a Context.
     */
    fun contextOf(wms: Any): Context? =
        fieldDeep(wms, "mContext")?.get(wms) as? Context
    /**
     * retired is set first, so pointer callbacks still in flight are dropped and later attach
     * calls return early; detach is nulled so a second retire does not post teardown again.
     */
    fun retire() { retired = true; detach?.invoke(); detach = null; windowManager = null }

    /**
     * Synchronized so concurrent callers cannot install the hooks twice; hooked is only set after
     * every lookup succeeded and both hooks were placed.
     */
    @Synchronized
    fun install(api: XposedInterface, cl: ClassLoader, existingWms: Any? = null) {
        if (hooked) return
        // Each lookup returning null aborts install with nothing hooked and hooked still false, so
        // a later call can try again.
        val wmsClass = cls(cl, "com.android.server.wm.WindowManagerService") ?: return
        val displayClass = cls(cl, "com.android.server.wm.DisplayContent") ?: return
        val windowStateClass = cls(cl, "com.android.server.wm.WindowState") ?: return
        val activityClass = cls(cl, "com.android.server.wm.ActivityRecord") ?: return
        val listenerClass = cls(
            cl,
            "android.view.WindowManagerPolicyConstants\$PointerEventListener",
        ) ?: return
        val register = method(wmsClass, "registerPointerEventListener", listenerClass, INT) ?: return
        val unregister = method(wmsClass, "unregisterPointerEventListener", listenerClass, INT)
            ?: return
        val systemReady = method(wmsClass, "systemReady") ?: return
        val updateFocus = method(wmsClass, "updateFocusedWindowLocked", INT, BOOL) ?: return
        val lockField = field(wmsClass, "mGlobalLock") ?: return
        val contextField = field(wmsClass, "mContext") ?: return
        val userField = field(wmsClass, "mCurrentUserId") ?: return
        val getDisplay = method(wmsClass, "getDefaultDisplayContentLocked") ?: return
        val getTouchable = method(
            displayClass, "getTouchableWinAtPointLocked", java.lang.Float.TYPE,
            java.lang.Float.TYPE,
        ) ?: return
        val isSecure = method(windowStateClass, "isSecureLocked") ?: return
        val recordField = field(windowStateClass, "mActivityRecord") ?: return
        val componentField = field(activityClass, "mActivityComponent") ?: return
        val ownerField = field(windowStateClass, "mOwnerUid") ?: return
        val userOf = UserHandle::class.java.getMethod("of", INT)
        val getUserId = UserHandle::class.java.getMethod("getUserId", INT)
        val startService = Context::class.java.getMethod(
            "startServiceAsUser", Intent::class.java, UserHandle::class.java,
        )
        val handler = Handler(Looper.getMainLooper())
        val uiThread = cls(cl, "com.android.server.UiThread") ?: return
        val uiHandler = method(uiThread, "getHandler")?.invoke(null) as? Handler ?: return
        val props = cls(cl, "android.os.SystemProperties") ?: return
        val getBool = method(props, "getBoolean", String::class.java, BOOL) ?: return
        // Lets only the first updateFocusedWindowLocked call post an attach; later focus updates
        // skip it.
        val focusAttachPosted = AtomicBoolean()
        val attachTo: (Any) -> Unit = { wms ->
            attach(
                contextField, lockField, uiHandler, listenerClass, register, api, getBool,
                getDisplay, getTouchable, isSecure, recordField, userField, getUserId,
                ownerField, componentField, startService, userOf, unregister, cl, wmsClass, wms,
            )
        }
        // Attach runs after the real systemReady finishes, posted to the main looper rather than
        // inside the hooked call.
        api.hook(systemReady).intercept { chain ->
            val result = chain.proceed()
            chain.thisObject?.let { handler.post { attachTo(it) } }
            result
        }
        api.hook(updateFocus).intercept { chain ->
            val result = chain.proceed()
            // attach itself also checks attached, so a systemReady post and a focus post arriving
            // together still attach once.
            if (focusAttachPosted.compareAndSet(false, true))
                chain.thisObject?.let { handler.post { attachTo(it) } }
            result
        }
        hooked = true
        // With an instance passed in, attach runs at once on the calling thread instead of waiting
        // for either hook.
        existingWms?.let { attachTo(it) }
    }

    /**
     * Plain fields: install writes hooked under its lock, while attached and detach are written by
     * attach and retire.
     */
    private var hooked = false
    private var attached = false
    private var detach: (() -> Unit)? = null

    private fun attach(
        contextField: Field, lockField: Field, handler: Handler, listenerClass: Class<*>,
        register: Method, api: XposedInterface, getBool: Method, getDisplay: Method,
        getTouchable: Method, isSecure: Method, recordField: Field, userField: Field,
        getUserId: Method, ownerField: Field, componentField: Field, startService: Method,
        userOf: Method, unregister: Method, cl: ClassLoader, wmsClass: Class<*>, wms: Any,
    ) {
        // attached is set only at the end of a successful block, so a failed attach leaves a later
        // hook free to retry.
        if (attached || retired) return
        runCatching {
            val context = contextField.get(wms) as Context
            val km = requireNotNull(context.getSystemService(KeyguardManager::class.java))
            val pm = requireNotNull(context.getSystemService(PowerManager::class.java))
            val um = requireNotNull(context.getSystemService(UserManager::class.java))
            val lock = requireNotNull(lockField.get(wms))
            val ready: () -> Boolean = {
                isUsable(getBool, um, pm, km)
            }
            // Holds the window manager's global lock while asking the default display for the
            // touchable window at (x, y). Null is returned when there is no display or window, the
            // window reports secure (or null), it has no activity record, or the component is
            // missing.
            val resolve: (Float, Float) -> Target? = { x, y ->
                if (!isUsable(getBool, um, pm, km)) null
                else synchronized(lock) {
                    val display = getDisplay.invoke(wms)
                    val window = if (display == null) null
                    else getTouchable.invoke(display, x, y)
                    when {
                        // A secure window returns true here, and any non-false result is treated
                        // as not capturable.
                        window == null || isSecure.invoke(window) != false -> null
                        else -> {
                            val record = recordField.get(window)
                            val component = if (record == null) null else componentField.get(record)
                            // The hold is kept only when the current user is 0 and the window
                            // owner's uid maps to user 0 as well; for example an owner uid of
                            // 1010123 maps to user 10 and is rejected.
                            if (component !is ComponentName) null
                            else Target(window, component, userField.getInt(wms))
                                .takeIf { it.user == 0 && getUserId(null, ownerField.getInt(window)) == it.user }
                        }
                    }
                }
            }
            // True only while a gesture monitor is active, since pilfering needs the monitor.
            val canSuppress: () -> Boolean = { gestureMonitor != null }
            // Re-checks the app's opt-out metadata and device state at fire time before pilfering
            // pointers from the monitor.
            val suppress: (Hold) -> Unit = {
                if (canCapture(context, it) && isUsable(getBool, um, pm, km)) gestureMonitor?.takeOver?.invoke()
            }
            val request: (Hold) -> Boolean = { hold ->
                if (!canCapture(context, hold)) false
                else {
                    // Carries the target component, the current uptime, the first point and, for a
                    // two-finger hold, the second point as x2/y2.
                    val intent = Intent(ACTION)
                        .setClassName(Config.HOST, SERVICE)
                        .putExtra("target", hold.target.app)
                        .putExtra("at", android.os.SystemClock.uptimeMillis())
                        .putExtra("x", hold.x)
                        .putExtra("y", hold.y)
                        .also { extra ->
                            hold.second?.let { extra.putExtra("x2", it.x).putExtra("y2", it.y) }
                        }
                    // startServiceAsUser returns the started component, and only an exact match
                    // with the host service counts as success.
                    startService(context, intent, userOf(null, hold.target.user)) ==
                        ComponentName(Config.HOST, SERVICE)
                }
            }
            val observer = Observer(
                context, handler, ready, resolve, canSuppress, suppress, request,
            )
            // A dynamic proxy implements the listener interface. onPointerEvent forwards
            // MotionEvents, and the Object methods use identity so register and unregister can
            // find this same instance.
            val listener = java.lang.reflect.Proxy.newProxyInstance(
                listenerClass.classLoader, arrayOf(listenerClass),
            ) { proxy, method, args ->
                when (method.name) {
                    "onPointerEvent" -> {
                        if (!retired) (args?.getOrNull(0) as? MotionEvent)?.let { observer.event(it) }
                        null
                    }
                    "toString" -> "PrirafenEnhance screen hold observer"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.getOrNull(0)
                    else -> null
                }
            }
            // The plain listener is the event source until refreshMonitor moves delivery to a
            // gesture monitor.
            register.invoke(wms, listener, Display.DEFAULT_DISPLAY)
            val resolver = context.contentResolver
            // Shared by the broadcast receiver, the settings observer and the initial post;
            // failures are logged without undoing attach.
            val refresh: () -> Unit = {
                runCatching {
                    refreshMonitor(
                        observer, context, unregister, wms, listener, register, getBool, um,
                        pm, km, cl, wmsClass, listenerClass, api,
                    )
                }.onFailure { L.w("ScreenHold", "switch input monitor failed: $it") }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) = refresh()
            }
            val observerReg = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = refresh()
            }
            // Teardown is posted to the UI handler, the same thread that runs events and
            // refreshes. It disposes the monitor if one is active, otherwise it unregisters the
            // plain listener, because only one of them is registered at a time.
            detach = {
                handler.post {
                    observer.reset()
                    runCatching { context.unregisterReceiver(receiver) }
                    runCatching { resolver.unregisterContentObserver(observerReg) }
                    val monitor = gestureMonitor.also { gestureMonitor = null }
                    runCatching {
                        monitor?.dispose?.invoke() ?: unregister(wms, listener, Display.DEFAULT_DISPLAY)
                    }.onFailure {
                        L.w("ScreenHold", "detach input observer failed: $it")
                    }
                }
            }
            // If these registrations fail, the plain listener stays registered and suppression is
            // never switched on, but attach still completes.
            runCatching {
                context.registerReceiver(
                    receiver,
                    IntentFilter().apply {
                        addAction(Intent.ACTION_SCREEN_OFF)
                        addAction(Intent.ACTION_SCREEN_ON)
                        addAction(Intent.ACTION_USER_PRESENT)
                        addAction(Intent.ACTION_BOOT_COMPLETED)
                    },
                    null,
                    handler,
                )
                resolver.registerContentObserver(
                    Settings.Global.getUriFor(Config.SUPPRESS_APP_HOLD),
                    false,
                    observerReg,
                )
                // Initial refresh so the current suppression setting takes effect without waiting
                // for a change.
                handler.post { refresh() }
            }.onFailure { L.w("ScreenHold", "switch input monitor unavailable: $it") }
            windowManager = wms
            attached = true
            api.log(Log.INFO, "ScreenHold", "system pointer observer installed")
        }.onFailure { api.log(Log.WARN, "ScreenHold", "observer unavailable", it) }
    }

    /**
     * True only when not retired, the boot_completed property is true, the user is unlocked, the
     * screen is interactive and the keyguard is not locked.
     */
    private fun isUsable(
        getBool: Method,
        um: UserManager,
        pm: PowerManager,
        km: KeyguardManager,
    ) =
        !retired && getBool(null, "sys.boot_completed", false) == true &&
            um.isUserUnlocked && pm.isInteractive && !km.isKeyguardLocked

    /**
     * getActivityInfo throws if the component no longer exists; every caller runs inside
     * runCatching, so that case drops the action. An activity whose metadata sets
     * catcher_not_fetch to true opts out.
     */
    private fun canCapture(context: Context, hold: Hold): Boolean {
        @Suppress("DEPRECATION")
        val activity = context.packageManager
            .getActivityInfo(hold.target.app, PackageManager.GET_META_DATA)
        return activity.metaData?.getBoolean("catcher_not_fetch") != true
    }

    /**
     * Tracks at most one pending hold. mode is the long-press setting read at ACTION_DOWN: 1 fires
     * on a single finger, 2 needs a second finger.
     */
    private class Observer(
        private val ctx: Context,
        private val handler: Handler,
        private val usable: () -> Boolean,
        private val target: (Float, Float) -> Target?,
        private val canSuppress: () -> Boolean,
        private val suppress: (Hold) -> Unit,
        private val send: (Hold) -> Boolean,
    ) {
        private var hold: Hold? = null
        private var mode = 0
        private val resolver = ctx.contentResolver
        private val slop = android.view.ViewConfiguration.get(ctx).scaledTouchSlop
        /**
         * Pointer ids of the first and second fingers, with -1 meaning none yet.
         */
        private var first = -1
        private var second = -1
        /**
         * Runs on the handler at the scheduled time. It validates the hold again, resets state
         * before acting so a new gesture starts clean, then runs suppression and the service
         * request with separate failure handling.
         */
        private val fire = Runnable {
            val pending = hold ?: return@Runnable
            val ok = runCatching { ready(pending) }.getOrDefault(false)
            reset()
            if (ok) {
                runCatching {
                    if (suppressEnabled()) suppress(pending)
                }.onFailure {
                    L.w("ScreenHold", "gesture suppression failed: ${it.javaClass.simpleName}")
                }
                runCatching {
                    if (forceEnabled()) send(pending)
                }.onFailure {
                    L.w("ScreenHold", "request failed: ${it.javaClass.simpleName}")
                }
            }
        }

        /**
         * Any exception while handling, including the thread check or bad blacklist JSON, drops
         * the pending hold.
         */
        fun event(event: MotionEvent) {
            runCatching { handle(event) }.onFailure { reset() }
        }

        /**
         * The mode setting must still equal the value read at ACTION_DOWN, and each recorded point
         * must still resolve to the same Target.
         */
        private fun ready(pending: Hold) =
            enabled() && Settings.System.getInt(resolver, "support_long_press_mode", 1) == mode &&
                target(pending.x, pending.y) == pending.target &&
                (pending.second == null || target(pending.second.x, pending.second.y) == pending.target) &&
                allowed(pending.target.app.packageName)

        private fun handle(e: MotionEvent) {
            // Events must arrive on the handler's looper, because hold state and the fire runnable
            // live there.
            check(Looper.myLooper() == handler.looper)
            if (!e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) || !usable() ||
                e.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0
            ) return reset()
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    reset()
                    if (!enabled()) return
                    mode = Settings.System.getInt(resolver, "support_long_press_mode", 1)
                    // Only modes 1 and 2 start a hold.
                    if (mode !in 1..2) return
                    val target = target(e.x, e.y) ?: return
                    if (!allowed(target.app.packageName)) return
                    hold = Hold(target, e.downTime, e.x, e.y)
                    first = e.getPointerId(0)
                    // Mode 1 counts from the down event; mode 2 waits for ACTION_POINTER_DOWN to
                    // schedule.
                    if (mode == 1) schedule(e.eventTime)
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    val pending = hold ?: return
                    val index = e.actionIndex
                    val point = PointF(e.getX(index), e.getY(index))
                    // The second finger must make exactly two pointers, be the first second
                    // finger, come within doublePressInterval of the first down, land on the same
                    // target, and the first finger must still be within slop.
                    if (mode != 2 || e.pointerCount != 2 || second != -1 ||
                        e.eventTime - pending.down > Config.doublePressInterval(ctx) ||
                        target(point.x, point.y) != pending.target ||
                        moved(e, first, pending.x, pending.y)
                    ) return reset()
                    second = e.getPointerId(index)
                    hold = pending.copy(second = point)
                    // The timer restarts from the second finger's event time.
                    schedule(e.eventTime)
                }
                MotionEvent.ACTION_MOVE -> {
                    val pending = hold ?: return
                    // Either finger drifting beyond slop cancels the hold.
                    if (moved(e, first, pending.x, pending.y) ||
                        (pending.second != null && moved(e, second, pending.second.x, pending.second.y))
                    ) reset()
                }
                // Lifting any finger or a cancel ends the hold before fire, so fingers must still
                // be down when it runs.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_UP -> reset()
                else -> Unit
            }
        }

        /**
         * Squared distance against squared slop: with slop 8, dx 5 and dy 7 give 25 + 49 = 74 >
         * 64, so the finger counts as moved. A pointer no longer in the event also counts as
         * moved.
         */
        private fun moved(event: MotionEvent, pointer: Int, x: Float, y: Float): Boolean {
            val index = event.findPointerIndex(pointer)
            if (index < 0) return true
            val dx = event.getX(index) - x
            val dy = event.getY(index) - y
            return dx * dx + dy * dy > slop * slop
        }

        private fun schedule(start: Long) {
            // A setting of zero or less falls back to nativeHoldDelay.
            val delay = Settings.System.getInt(resolver, "support_long_press_time_out", Config.nativeHoldDelay(ctx))
                .takeIf { it > 0 }
                ?: Config.nativeHoldDelay(ctx)
            // Event times and postAtTime share the uptime clock; for example start 5000, delay 500
            // and extra 200 fire at uptime 5700. Nothing is posted when neither feature is on.
            if (suppressEnabled() || forceEnabled()) handler.postAtTime(fire, start + delay + Config.forceHoldExtra(ctx))
        }

        fun reset() {
            handler.removeCallbacks(fire)
            hold = null
            first = -1
            second = -1
        }

        private fun forceEnabled() = Config.globalString(ctx, Config.SCREEN_HOLD) == "true"
        /**
         * Suppression counts only with an active gesture monitor and the global suppress setting
         * equal to "true".
         */
        private fun suppressEnabled() = canSuppress() &&
            Config.globalString(ctx, Config.SUPPRESS_APP_HOLD) == "true"
        private fun enabled() = usable() && (forceEnabled() || suppressEnabled()) &&
            Settings.System.getInt(resolver, K_ENABLED, 0) == 1

        /**
         * A non-blank blacklist must be a JSON object holding a prirafen_blacklist array, and a
         * package listed there is refused; malformed JSON throws.
         */
        private fun allowed(pkg: String) = when (pkg) {
            // The launcher, system UI and the assistant itself are never targets.
            "com.miui.personalassistant", "com.android.systemui", "com.miui.home" -> false
            else -> (Settings.Global.getString(resolver, "prirafen_blacklist") ?: "").let { blacklist ->
                blacklist.isBlank() ||
                    JSONObject(blacklist).getJSONArray("prirafen_blacklist").let { array ->
                        (0 until array.length()).none { array.optString(it) == pkg }
                    }
            }
        }
    }

    /**
     * The data-class equality lets ready compare a fresh lookup with the Target captured at down.
     */
    private data class Target(val window: Any, val app: ComponentName, val user: Int)
    /**
     * down is the gesture's downTime, used for the two-finger interval; second is the second
     * finger's point.
     */
    private data class Hold(
        val target: Target,
        val down: Long,
        val x: Float,
        val y: Float,
        val second: PointF? = null,
    )
    /**
     * takeOver pilfers the current pointers from other windows; dispose releases the dispatcher
     * and the monitor.
     */
    private class GestureMonitor(
        val takeOver: () -> Unit,
        val dispose: () -> Unit,
    )

    /**
     * Non-null means the plain listener is unregistered and events reach the observer through the
     * monitor's dispatcher.
     */
    private var gestureMonitor: GestureMonitor? = null

    // While a gesture monitor is active it replaces the plain pointer listener.
    private fun refreshMonitor(
        observer: Observer,
        context: Context,
        unregister: Method,
        wms: Any,
        listener: Any,
        register: Method,
        getBool: Method,
        um: UserManager,
        pm: PowerManager,
        km: KeyguardManager,
        cl: ClassLoader,
        wmsClass: Class<*>,
        listenerClass: Class<*>,
        api: XposedInterface,
    ) {
        if (retired) return
        // Clears any half-tracked hold so it does not span a switch of event source.
        observer.reset()
        val want = isUsable(getBool, um, pm, km) &&
            Config.globalString(context, Config.SUPPRESS_APP_HOLD) == "true"
        if (want) {
            if (gestureMonitor == null) {
                val monitor = runCatching {
                    attachGestureMonitor(cl, wmsClass, wms, listenerClass, listener)
                }.onFailure {
                    api.log(Log.WARN, "ScreenHold", "gesture suppression unavailable", it)
                }.getOrNull()
                // The plain listener is removed only after a monitor exists; if that removal
                // throws, the monitor is disposed so the plain listener remains the only source.
                if (monitor != null) {
                    try {
                        unregister(wms, listener, Display.DEFAULT_DISPLAY)
                        gestureMonitor = monitor
                    } catch (t: Exception) {
                        monitor.dispose()
                        throw t
                    }
                }
            }
        } else if (gestureMonitor != null) {
            // The plain listener is registered again before the monitor is disposed, so there is
            // no gap without a source; if registering throws, the monitor stays in place.
            register(wms, listener, Display.DEFAULT_DISPLAY)
            val monitor = gestureMonitor
            gestureMonitor = null
            monitor?.dispose?.invoke()
        }
    }

    private fun attachGestureMonitor(
        cl: ClassLoader,
        wmsClass: Class<*>,
        wms: Any,
        listenerClass: Class<*>,
        listener: Any,
    ): GestureMonitor {
        val inputManagerField = requireNotNull(field(wmsClass, "mInputManager"))
        val inputManager = inputManagerField.get(wms)!!
        val monitorClass = requireNotNull(cls(cl, "android.view.InputMonitor"))
        val dispatcherClass = requireNotNull(cls(cl, "com.android.server.wm.PointerEventDispatcher"))
        val channelClass = requireNotNull(cls(cl, "android.view.InputChannel"))
        val dispatcherCtor = dispatcherClass.getDeclaredConstructor(channelClass).apply { isAccessible = true }
        val register = requireNotNull(method(dispatcherClass, "registerInputEventListener", listenerClass))
        val unregister = requireNotNull(method(dispatcherClass, "unregisterInputEventListener", listenerClass))
        val dispose = dispatcherClass.getMethod("dispose")
        val monitorDispose = monitorClass.getMethod("dispose")
        val takeOver = monitorClass.getMethod("pilferPointers")
        // Opens a gesture input monitor on the default display with a fresh binder token.
        val monitor = requireNotNull(
            inputManager.javaClass
                .getMethod("monitorGestureInput", IBinder::class.java, String::class.java, INT)
                .invoke(inputManager, Binder(), "PrirafenEnhance", Display.DEFAULT_DISPLAY),
        )
        try {
            // The monitor's input channel is wrapped in a pointer event dispatcher that feeds the
            // same listener proxy, so the observer sees the same events through either path.
            val dispatcher = dispatcherCtor.newInstance(
                monitorClass.getMethod("getInputChannel").invoke(monitor),
            )
            try {
                register(dispatcher, listener)
            } catch (t: Exception) {
                // A dispatcher whose listener registration failed is disposed before the error
                // reaches the outer cleanup.
                dispose(dispatcher)
                throw t
            }
            return GestureMonitor(
                takeOver = { takeOver(monitor) },
                dispose = {
                try {
                    // Nested finally blocks make the dispatcher and monitor disposal run even when
                    // an earlier step throws.
                    unregister(dispatcher, listener)
                } finally {
                    try {
                        dispose(dispatcher)
                    } finally {
                        monitorDispose(monitor)
                    }
                }
            },
            )
        } catch (t: Exception) {
            // Any failure after the monitor was opened disposes it before rethrowing.
            runCatching { monitorDispose(monitor) }
            throw t
        }
    }
}
