package com.prirafen.enhance.hooks

// The hooks call the Reflect.kt helpers in this form too; each hands on to its extension.
internal fun cls(cl: ClassLoader, name: String) = cl.cls(name)
internal fun method(c: Class<*>, name: String, vararg types: Class<*>) = c.method(name, *types)
internal fun methodsAny(c: Class<*>, name: String) = c.methodsAny(name)
internal fun methodAny(c: Class<*>, name: String) = c.methodAny(name)
internal fun methodDeep(c: Class<*>, name: String) = c.methodDeep(name)
internal fun field(c: Class<*>, name: String) = c.field(name)
internal fun fieldDeep(o: Any?, name: String) = o.fieldDeep(name)
internal fun callNoArgs(o: Any?, name: String) = o.callNoArgs(name)
internal fun arg(o: Any?, index: Int) = o.arg(index)
internal fun ctxFromArg(o: Any?) = o.ctxFromArg()
internal fun cfg(o: Any?, key: String) = o.cfg(key)
