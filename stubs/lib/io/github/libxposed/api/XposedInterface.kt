// Stands in for the libxposed API (not served); written from this module's callers only.
// Host stand-in methods run through dispatch: `fun foo(x: Int): Int = XposedDispatch.call(this, "foo", arrayOf(x)) { a -> body } as Int` (pass the Class for static methods).
package io.github.libxposed.api

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface XposedInterface {
    fun hook(origin: Method): HookBuilder

    fun log(priority: Int, tag: String, msg: String, tr: Throwable? = null)

    class HookBuilder internal constructor(private val origin: Method, private val handles: MutableList<HookHandle>) {
        fun intercept(hooker: (Chain) -> Any?): HookHandle =
            HookHandle(origin, hooker).also { XposedDispatch.hooks(origin).add(it); handles.add(it) }
    }

    class HookHandle internal constructor(val origin: Method, internal val hooker: (Chain) -> Any?) {
        fun unhook() {
            XposedDispatch.hooks(origin).remove(this)
        }
    }

    // Public so Reflect.kt's getMethod("getArg", int) can call it.
    class Chain internal constructor(
        thisObject: Any?,
        private val args: Array<Any?>,
        private val hooks: Array<HookHandle>,
        private val next: Int,
        private val body: (Array<Any?>) -> Any?,
    ) : ChainBase(thisObject) {
        fun getArg(index: Int): Any? = args[index]

        fun proceed(): Any? = proceed(args)

        fun proceed(args: Array<Any?>): Any? =
            if (next < hooks.size) hooks[next].hooker(Chain(thisObject, args, hooks, next + 1, body)) else body(args)
    }
}

object XposedDispatch {
    private val registry = ConcurrentHashMap<Method, MutableList<XposedInterface.HookHandle>>()

    internal fun hooks(method: Method) = registry.getOrPut(method) { CopyOnWriteArrayList() }

    // Runs the interceptors hooked on method in order; the last proceed runs body.
    fun call(method: Method, thisObject: Any?, args: Array<Any?>, body: (Array<Any?>) -> Any?): Any? {
        val hooks = registry[method]?.toTypedArray() ?: emptyArray()
        return XposedInterface.Chain(thisObject, args, hooks, 0, body).proceed()
    }

    // Finds the Method by name and arguments in the class whose body calls this (owner's class or a superclass).
    fun call(owner: Any, name: String, args: Array<Any?>, body: (Array<Any?>) -> Any?): Any? {
        val caller = Throwable().stackTrace[1].className
        val start = owner as? Class<*> ?: owner.javaClass
        var c: Class<*>? = start
        while (c != null && c.name != caller) c = c.superclass
        val method = (c ?: start).declaredMethods.first { m ->
            m.name == name && !m.isBridge && m.parameterCount == args.size &&
                m.parameterTypes.withIndex().all { (i, t) -> t.isPrimitive || args[i] == null || t.isInstance(args[i]) }
        }
        return call(method, if (owner is Class<*>) null else owner, args, body)
    }
}
