/*
 * Immutable record pairing a title and summary with an untyped tag.
 */
package com.prirafen.enhance.popup

class RecommendItem(
    val title: String,
    val summary: String,
    val tag: Any,
)
