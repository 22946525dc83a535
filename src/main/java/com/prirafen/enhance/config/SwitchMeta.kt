/*
 * Describes one settings toggle: its Settings.Global key, display texts and default value.
 */
package com.prirafen.enhance.config

data class SwitchMeta(
    val key: String,
    val title: String,
    val summary: String,
    val default: Boolean,
)
