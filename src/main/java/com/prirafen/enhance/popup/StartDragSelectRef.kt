/*
 * Exposes the model's startDragSelect as a bound one-argument function reference.
 */
package com.prirafen.enhance.popup

import kotlin.reflect.KFunction1

internal fun StartDragSelectRef(model: SheetModel): KFunction1<Int, Unit> = model::startDragSelect
