package com.prirafen.enhance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.prirafen.enhance.copydirect.RuleFormat

/**
 * Row content for one repository rule; the action label depends on the locally installed version,
 * and the install action is only offered when the rule is missing or outdated.
 */
internal class RuleRepoListItem(
    val items: List<Any?>,
    val installedById: Map<String, Any?>,
    val onDetails: (RuleFormat.Entry) -> Unit,
    val onInstall: (RuleFormat.Entry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Cast throws if the item at i is not a RuleFormat.Entry.
        val e = items[i] as RuleFormat.Entry
        val installed = installedById[e.id] as RuleFormat.Entry?
        val ver = installed?.version
        val act = when {
            ver == null -> "安装"
            // Only a strictly newer repository version is an update; equal or older counts as
            // installed.
            e.version > ver -> "更新"
            else -> "已安装"
        }
        val onClick: () -> Unit = { onDetails(e) }
        // Compares against the status text, so these labels and this check must stay in sync.
        val onInstallClick: (() -> Unit)? = if (act != "已安装") {
            { onInstall(e) }
        } else {
            null
        }
        RuleCard(
            entry = e,
            details = "查看参数",
            onDetails = onClick,
            action = act,
            onAction = onInstallClick,
        )
    }
}
