/*
 * Renders rule cards and a searchable repository list from RuleFormat.Entry values, using Compose
 * and Miuix components. RuleRepoList filters entries by the search query and picks a spinner, an
 * empty-state message or a lazy list, all inside pull-to-refresh. RepoSearchField handles focus
 * and the keyboard for a query that the caller owns. RuleCard lays out one entry with an optional
 * enable switch and an expandable description, and hands its two bottom buttons to CardAction,
 * which dims and disables a button whose callback is null. UI state (query text, expanded flag,
 * focus) is kept in these composables, while data and callbacks come from the caller.
 */
package com.prirafen.enhance.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirafen.enhance.copydirect.RuleFormat

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.PullToRefresh
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.rememberPullToRefreshState
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Download
import top.yukonga.miuix.kmp.icon.extended.UploadCloud
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Two closed filled outlines draw the angle brackets in a 24×24 viewport. The black fill is only a
 * default, because CardAction tints the icon with its content colour.
 */
private val CodeIcon: ImageVector =
    ImageVector.Builder(
        name = "Code",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // left bracket <
            moveTo(9.4f, 16.6f)
            lineTo(4.8f, 12f)
            lineTo(9.4f, 7.4f)
            lineTo(8f, 6f)
            lineTo(2f, 12f)
            lineTo(8f, 18f)
            close()
            // right bracket >
            moveTo(14.6f, 16.6f)
            lineTo(19.2f, 12f)
            lineTo(14.6f, 7.4f)
            lineTo(16f, 6f)
            lineTo(22f, 12f)
            lineTo(16f, 18f)
            close()
        }.nodes,
        fill = SolidColor(Color.Black)
    ).build()

/**
 * 规则卡片。标题旁开关用于启用/停用规则（仅在提供 onToggle 时显示）。
 * 描述默认 3 行，点击卡片展开。底行为详情按钮与安装/删除/更新操作。
 */
@Composable
fun RuleCard(
    entry: RuleFormat.Entry,
    details: String,
    onDetails: () -> Unit,
    onToggle: ((Boolean) -> Unit)? = null,
    action: String,
    onAction: (() -> Unit)?
) {
    val colors = MiuixTheme.colorScheme
    // The button content alpha is 0.7 in dark mode and 0.9 in light mode.
    val darkTheme = isSystemInDarkTheme()
    // These are var because the action button restyles them when the action is an update. The
    // details button is composed before that change, so it always gets the default secondary
    // colours.
    var buttonContainerColor: Color =
        colors.secondaryContainer.copy(alpha = 0.8f)
    var buttonContentColor: Color =
        colors.onSurfaceContainer.copy(alpha = if (darkTheme) 0.7f else 0.9f)

    // A blank description turns off both the description text and expansion, so the card gets no
    // click handler at all.
    val canExpand = entry.desc.isNotBlank()
    // Keyed on entry.id, the expanded flag survives configuration changes and starts collapsed
    // again when the card shows a different rule.
    val expanded = rememberSaveable(entry.id) { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
        insideMargin = PaddingValues(16.dp),
        onClick = if (canExpand) {
            {
                expanded.value = !expanded.value
            }
        } else {
            null
        }
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 4.dp)) {
                Text(
                    text = entry.name,
                    fontSize = 17.sp,
                    fontWeight = FontWeight(550),
                    color = colors.onSurfaceContainer
                )
                // If versionName is blank, the numeric version is shown instead; for example,
                // versionName "" and version 3 gives "版本: 3".
                val versionName = entry.versionName
                val versionCode = entry.version
                Text(
                    text = "版本: ${versionName.ifBlank { versionCode.toString() }}",
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight(550),
                    color = colors.onSurfaceVariantSummary,
                )
                    // A blank author is shown as a dash rather than an empty label.
                    Text(
                        text = "作者: ${entry.author.ifBlank { "—" }}",
                        modifier = Modifier.padding(bottom = 1.dp),
                        fontSize = 12.sp,
                        fontWeight = FontWeight(550),
                        color = colors.onSurfaceVariantSummary,
                    )
            }
            // With no toggle callback, no switch is drawn and the enabled flag is not shown at
            // all.
            if (onToggle != null)
                Switch(
                    checked = entry.enabled,
                    onCheckedChange = onToggle
                )
        }
        if (canExpand)
            // Collapsed text is capped at three lines with an ellipsis. Expanding lifts the cap to
            // Int.MAX_VALUE, and animateContentSize animates the height change over 280 ms.
            Text(
                text = entry.desc,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .animateContentSize(animationSpec = tween(durationMillis = 280)),
                fontSize = 14.sp,
                color = colors.onSurfaceVariantSummary,
                maxLines = if (expanded.value) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis
            )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            thickness = 0.5.dp,
            color = colors.dividerLine
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CardAction(
                label = details,
                icon = CodeIcon,
                iconSize = 22,
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                onClick = onDetails
            )
            // The weighted spacer takes all free width, pushing the action button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Only the labels 安装, 删除 and 更新 get an icon. Any other label is shown as text alone,
            // and CardAction then drops the text's start padding.
            val actionIcon = when (action) {
                "安装" -> MiuixIcons.Regular.Download
                "删除" -> MiuixIcons.Regular.Delete
                "更新" -> MiuixIcons.Regular.UploadCloud
                else -> null
            }
            // This runs after the details button is composed, so only the action button takes the
            // tertiary colours.
            if (action == "更新") {
                buttonContainerColor = colors.tertiaryContainer.copy(alpha = 0.6f)
                buttonContentColor = colors.onTertiaryContainer.copy(alpha = 0.8f)
            }
            CardAction(
                label = action,
                icon = actionIcon,
                iconSize = 20,
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                onClick = onAction
            )
        }
    }
}

/**
 * Draws a pill button at least 35 dp in each direction. The modifiers clip to a circle before
 * painting the background, so the fill is rounded, and apply clickable before padding, so the
 * padded area is tappable too. A null onClick leaves the button unclickable and draws the label at
 * 55% of the content colour's alpha.
 */
@Composable
private fun CardAction(
    label: String,
    icon: ImageVector?,
    iconSize: Int,
    containerColor: Color,
    contentColor: Color,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .heightIn(min = 35.dp)
            .widthIn(min = 35.dp)
            .clip(CircleShape)
            .background(containerColor)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null)
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize.dp),
                tint = contentColor
            )
        Text(
            text = label,
            modifier = Modifier.padding(start = if (icon == null) 0.dp else 4.dp, end = 2.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = if (onClick == null) contentColor.copy(alpha = 0.55f) else contentColor
        )
    }
}

/** 仓库列表 */
@Composable
fun RuleRepoList(
    entries: List<RuleFormat.Entry>,
    installed: List<RuleFormat.Entry>,
    loading: Boolean,
    refreshing: Boolean,
    failure: String?,
    onRefresh: () -> Unit,
    onDetails: (RuleFormat.Entry) -> Unit,
    onInstall: (RuleFormat.Entry) -> Unit
) {
    // rememberSaveable keeps the typed query across configuration changes; only its trimmed form
    // is used for matching.
    val query = rememberSaveable { mutableStateOf("") }
    val needle = query.value.trim()
    // An empty needle matches every entry because contains("") is true, so a blank or all-space
    // query shows the full list. Otherwise the name or the author must contain the needle,
    // ignoring case.
    val shownEntries = entries.filter { entry ->
        entry.name.contains(needle, ignoreCase = true) ||
            entry.author.contains(needle, ignoreCase = true)
    }
    // Lookup by id for the rows. If two installed entries share an id, associateBy keeps the later
    // one.
    val installedById = installed.associateBy { it.id }

    val lazyListState = rememberLazyListState()
    val pullToRefreshState = rememberPullToRefreshState()
    Column(modifier = Modifier.fillMaxSize()){
        RepoSearchField(
            query = query.value,
            onQueryChange = { query.value = it }
        )
        // A failure while entries are still present means the list shown is the local cache. A
        // small error note is placed above the list rather than replacing it.
        if (failure != null && entries.isNotEmpty())
            Text(
                text = "网络拉取失败，显示本地缓存",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 2.dp),
                fontSize = 12.sp,
                color = MiuixTheme.colorScheme.error,
                textAlign = TextAlign.End
            )
        // The four texts are labels shown in turn as the pull gesture moves through its refresh
        // states.
        PullToRefresh(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            pullToRefreshState = pullToRefreshState,
            contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp),
            refreshTexts = listOf(
                "继续下拉刷新",
                "松开立即刷新",
                "正在刷新…",
                "刷新完成"
            )
        ){
            when{
                // When nothing is shown, the branches are checked in order. Loading comes first,
                // then an empty repository with a failure, then an empty repository, and last a
                // non-empty repository that the query filtered down to nothing.
                shownEntries.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ){
                    when {
                        loading -> CircularProgressIndicator()
                        entries.isEmpty() && failure != null -> Text(
                            text = "网络拉取失败",
                            color = MiuixTheme.colorScheme.error,
                        )
                        entries.isEmpty() -> Text(
                            text = "仓库暂无有效规则",
                            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        )
                        else -> Text(
                            text = "没有匹配的规则",
                            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        )
                    }
                }
                else ->{
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState,
                        contentPadding = PaddingValues(
                            top = 6.dp,
                            bottom = 12.dp
                        )
                    ) {
                        // Rows are keyed through RuleRepoListKey using each entry's id. Each row
                        // is drawn by calling what RuleRepoListItem returns with the item scope
                        // and index, passing the installed map and both callbacks.
                        items(
                            count = shownEntries.size,
                            key = RuleRepoListKey({ (it as RuleFormat.Entry).id }, shownEntries),
                            contentType = RuleRepoListContentType(RuleRepoListNullKey, shownEntries)
                        ){ RuleRepoListItem(shownEntries, installedById, onDetails, onInstall)(this, it) }
                        // While loading with entries already listed, a spinner is added as a
                        // trailing item instead of replacing the list.
                        if (loading)
                            item{
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator()
                                }
                            }
                    }
                }
            }
        }
    }
}

/**
 * Holds no query of its own: the text comes in from the caller and each edit goes back through
 * onQueryChange, while focus, the expanded flag and the keyboard are handled here.
 */
@Composable
private fun RepoSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
){
    val searchInteractionSource = remember{ MutableInteractionSource() }
    val focused by searchInteractionSource.collectIsFocusedAsState()
    // InputField's expanded flag is tracked separately from real focus, which is read from the
    // interaction source.
    val searchBarFocused = remember{ mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // keyboardController may be null, so hiding the keyboard is skipped when none is available,
    // while clearing focus runs either way.
    fun clearFocus(){
        focusManager.clearFocus()
        keyboardController?.hide()
    }
    Row(modifier = Modifier.fillMaxWidth()
        .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        InputField(
            label = "搜索规则",
            query = query,
            onQueryChange = onQueryChange,
            onSearch = { clearFocus() },
            expanded = searchBarFocused.value,
            onExpandedChange = { searchBarFocused.value = it },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
                .padding(bottom = 6.dp),
            backgroundColor = MiuixTheme.colorScheme.surfaceContainerHigh,
            interactionSource = searchInteractionSource
        )
        // Cancel appears while the field has focus or still holds text, so an active filter can be
        // dropped even after focus has left. A null indication means the text shows no ripple when
        // tapped.
        if (focused || query.isNotEmpty())
            Text(
                text = "取消",
                modifier = Modifier
                    .padding(end = 16.dp, start = 4.dp, bottom = 6.dp)
                    .clickable(interactionSource = null, indication = null){
                        // Clearing the query, collapsing the field and dropping focus together
                        // return the list to its unfiltered state and hide the keyboard.
                        onQueryChange("")
                        searchBarFocused.value = false
                        clearFocus()
                    },
                color = MiuixTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
    }
}
