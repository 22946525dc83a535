/*
 * Exposes the model's finishDragSelect as a bound no-argument function reference.
 */
package com.prirafen.enhance.popup

import kotlin.reflect.KFunction0

internal fun FinishDragSelectRef(model: SheetModel): KFunction0<Unit> = model::finishDragSelect
