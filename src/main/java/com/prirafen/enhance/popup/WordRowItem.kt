/*
 * Lays out word chips in lazy rows and keeps a shared map from word index to each chip's on-screen
 * bounds. Each row shows the words of one index range. When a chip is positioned, it writes its
 * root-space rect into the map, and a dispose effect removes that entry when the chip leaves
 * composition.
 */
package com.prirafen.enhance.popup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

// One lazy row per index range; each word chip reports its root bounds into chipRects.
internal fun LazyListScope.wordRowItems(
    rows: List<IntRange>,
    chipRects: MutableMap<Int, Rect>,
    model: SheetModel,
    words: List<String>
) {
    items(rows) { range ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (wi in range) {
                // Keyed on the map and the index, so a chip whose index changes first drops its
                // old entry and then registers the new one.
                DisposableEffect(chipRects, wi) {
                    onDispose { chipRects.remove(wi) }
                }

                SelectableWord(
                    model = model,
                    wordIndex = wi,
                    word = words[wi],
                    modifier = Modifier.onGloballyPositioned { coords ->
                        chipRects[wi] = Rect(coords.positionInRoot(), coords.size.toSize())
                    },
                )
            }
        }
    }
}
