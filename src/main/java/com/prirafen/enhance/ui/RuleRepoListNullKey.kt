/*
 * Per-item mapping that returns null for any item, fitting the nullable content-type function
 * shape.
 */
package com.prirafen.enhance.ui

internal object RuleRepoListNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
