/*
 * Process-wide holder of the displayed sheet's model as Compose state, plus a replaceable
 * UI-action callback.
 */
package com.prirafen.enhance.popup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SheetBus {
    var model: SheetModel by mutableStateOf(SheetModel())
    var onUiAction: (String) -> Unit = {}
}
