@file:JvmName("CustomRulesKt")

package com.prirafen.enhance.copydirect

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * A blank extract gives an empty extract array and turns parsing off.
 */
fun RuleFormat.Entry.asRule(section: String) = CopyDirectCatalog.Rule(
    section, "", name, pkg, false,
    JSONObject().put("triggers", JSONArray(listOf(trigger)))
        .put("extract", JSONArray(if (extract.isBlank()) emptyList<String>() else listOf(extract)))
        .put("template", template).put("intent", false).put("parse", extract.isNotBlank()).put("action", Intent.ACTION_VIEW),
)
