// Stands in for the miuix Compose library (not served), written from this module's callers.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.onSurfaceContainer,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = BasicText(text, modifier, TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign), overflow = overflow, maxLines = maxLines)

@Composable
fun TextButton(text: String, onClick: () -> Unit, enabled: Boolean = true) = Text(
    text,
    Modifier.clip(RoundedCornerShape(16.dp)).background(MiuixTheme.colorScheme.secondaryContainer)
        .clickable(enabled, onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp),
    if (enabled) MiuixTheme.colorScheme.onSurfaceContainer else MiuixTheme.colorScheme.onSurfaceVariantSummary,
)

@Composable
fun CircularProgressIndicator() {
    val color = MiuixTheme.colorScheme.primary
    Canvas(Modifier.size(30.dp).padding(2.dp)) {
        drawArc(color, -90f, 270f, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier.clip(RoundedCornerShape(16.dp)).background(MiuixTheme.colorScheme.surfaceContainer)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(insideMargin),
    content = content,
)

/**
 * The track colour and thumb position change at once here, while miuix's Switch animates between
 * the two states.
 */
@Composable
fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Box(
    Modifier.size(48.dp, 28.dp).clip(CircleShape)
        .background(if (checked) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.secondaryContainer)
        .toggleable(checked, onValueChange = onCheckedChange).padding(4.dp),
    contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
) { Box(Modifier.size(20.dp).background(Color.White, CircleShape)) }

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier, thickness: Dp = 0.5.dp, color: Color = MiuixTheme.colorScheme.dividerLine) =
    Box(modifier.fillMaxWidth().height(thickness).background(color))

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color) =
    Image(imageVector, contentDescription, modifier, colorFilter = ColorFilter.tint(tint))

@Composable
fun InputField(
    label: String,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MiuixTheme.colorScheme.surfaceContainerHigh,
    interactionSource: MutableInteractionSource? = null,
) = BasicTextField(
    query,
    onQueryChange,
    modifier.clip(CircleShape).background(backgroundColor).onFocusChanged { if (it.isFocused != expanded) onExpandedChange(it.isFocused) }
        .padding(horizontal = 16.dp, vertical = 12.dp),
    textStyle = TextStyle(color = MiuixTheme.colorScheme.onSurfaceContainer, fontSize = 16.sp),
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
    singleLine = true,
    interactionSource = interactionSource,
    cursorBrush = SolidColor(MiuixTheme.colorScheme.primary),
    decorationBox = { field ->
        Box {
            if (query.isEmpty()) Text(label, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            field()
        }
    },
)

class PullToRefreshState {
    var pulled by mutableFloatStateOf(0f)
}

@Composable
fun rememberPullToRefreshState() = remember { PullToRefreshState() }

// A downward pull past 80 dp (from the list's top, or on content that does not scroll) calls onRefresh on release;
// refreshTexts are the pulling, release, refreshing and done labels.
@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    pullToRefreshState: PullToRefreshState,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    refreshTexts: List<String>,
    content: @Composable () -> Unit,
) {
    val state = pullToRefreshState
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    val release = { if (state.pulled >= threshold) onRefresh(); state.pulled = 0f }
    val connection = remember(state, threshold, onRefresh) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y >= 0f || state.pulled <= 0f) return Offset.Zero
                val used = maxOf(available.y, -state.pulled)
                state.pulled += used
                return Offset(0f, used)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y <= 0f) return Offset.Zero
                state.pulled += available.y
                return Offset(0f, available.y)
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                release()
                return Velocity.Zero
            }
        }
    }
    // Only a text row marks the pull here; miuix's PullToRefresh also draws a refresh indicator.
    Column(
        Modifier.nestedScroll(connection).draggable(
            rememberDraggableState { state.pulled = (state.pulled + it).coerceAtLeast(0f) },
            Orientation.Vertical,
            onDragStopped = { release() },
        )
    ) {
        if (isRefreshing || state.pulled > 0f)
            Text(
                refreshTexts[if (isRefreshing) 2 else if (state.pulled >= threshold) 1 else 0],
                Modifier.fillMaxWidth().padding(contentPadding),
                MiuixTheme.colorScheme.onSurfaceVariantSummary,
                14.sp,
                textAlign = TextAlign.Center,
            )
        Box(Modifier.weight(1f)) { content() }
    }
}
