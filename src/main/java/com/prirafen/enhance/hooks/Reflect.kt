/*
 * Reflection helpers that return null, false or an empty list instead of throwing, most of them
 * logging a warning on a miss. The declared-member lookups make private members accessible, and
 * the deep variants walk superclasses up to but excluding Object. The cfg helper chains through
 * arg and ctxFromArg: it uses a Context at argument 0, then the runtime context, then the default.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import java.lang.reflect.Field
import java.lang.reflect.Method

// Null-safe reflection helpers.

internal val BOOL: Class<*> = java.lang.Boolean.TYPE
internal val INT: Class<*> = Integer.TYPE

/**
 * Passing false means loading the class does not run its static initializers.
 */
internal fun ClassLoader.cls(name: String): Class<*>? =
    runCatching { Class.forName(name, false, this) }.getOrElse { L.w("Reflect", "class missing: $name"); null }

internal fun Class<*>.method(name: String, vararg types: Class<*>): Method? =
    runCatching { getDeclaredMethod(name, *types).apply { isAccessible = true } }
        .getOrElse { L.w("Reflect", "method missing: ${this.name}.$name"); null }

/**
 * Methods whose accessibility cannot be set are dropped.
 */
internal fun Class<*>.methodsAny(name: String): List<Method> =
    declaredMethods.filter { it.name == name }.mapNotNull { method ->
        runCatching { method.apply { isAccessible = true } }.getOrNull()
    }.ifEmpty {
        L.w("Reflect", "methodsAny missing: ${this.name}.$name")
        emptyList()
    }

/**
 * Among overloads, which one comes first depends on the order of declaredMethods, and Java does
 * not fix that order.
 */
internal fun Class<*>.methodAny(name: String): Method? = methodsAny(name).firstOrNull()

/**
 * Matches by name only and returns the declaring class with the method, so the nearest subclass
 * wins.
 */
internal fun Class<*>.methodDeep(name: String): Pair<Class<*>, Method>? {
    var cursor: Class<*>? = this
    while (cursor != null && cursor.name != "java.lang.Object") {
        cursor.declaredMethods.firstOrNull { it.name == name }?.let { method ->
            runCatching { method.isAccessible = true }
            return cursor to method
        }
        cursor = cursor.superclass
    }
    L.w("Reflect", "methodDeep missing: ${this.name}.$name")
    return null
}

internal fun Class<*>.field(name: String): Field? =
    runCatching { getDeclaredField(name).apply { isAccessible = true } }
        .getOrElse { L.w("Reflect", "field missing: ${this.name}.$name"); null }

/** Walk the superclass chain for a declared field. */
internal fun Any?.fieldDeep(name: String): Field? {
    var cursor: Class<*>? = this?.javaClass ?: return null
    while (cursor != null && cursor.name != "java.lang.Object") {
        val field = runCatching { cursor.getDeclaredField(name) }.getOrNull()
        if (field != null) return field.apply { isAccessible = true }
        cursor = cursor.superclass
    }
    return null
}

internal fun Any?.callNoArgs(name: String): Any? {
    this ?: return null
    return runCatching {
        // Here getMethod finds only public methods, including inherited ones. Any failure,
        // including an exception thrown by the target method, gives null.
        javaClass.getMethod(name).apply { isAccessible = true }.invoke(this)
    }.getOrNull()
}

internal fun Any?.callOneArg(name: String, paramType: Class<*>, value: Any?): Boolean {
    this ?: return false
    return runCatching {
        javaClass.getMethod(name, paramType).apply { isAccessible = true }.invoke(this, value)
        true
    }.getOrElse { L.w("Reflect", "callOneArg $name: $it"); false }
}

internal fun Any?.arg(index: Int): Any? {
    this ?: return null
    return runCatching {
        // Expects the receiver to have a public getArg(int) method; any failure gives null.
        javaClass.getMethod("getArg", INT).invoke(this, index)
    }.getOrNull()
}

internal fun Any?.ctxFromArg(): Context? = arg(0) as? Context ?: Runtime.ctx()

internal fun Any?.selfCtx(): Context? = this as? Context ?: Runtime.of(this)

internal fun Any?.cfg(key: String, default: Boolean = false): Boolean =
    ctxFromArg()?.let { Config.get(it, key) } ?: default
