/*
 * Exposes the model's dragSelectTo as a bound one-argument function reference.
 */
package com.prirafen.enhance.popup

import kotlin.reflect.KFunction1

internal fun DragSelectToRef(model: SheetModel): KFunction1<Int, Unit> = model::dragSelectTo
