// Stands in for the portal's float view animation constants (com.miui.contentextension.utils.FloatViewAnimUtil).
package com.miui.contentextension.utils

import android.animation.TimeInterpolator
import android.view.animation.DecelerateInterpolator

object FloatViewAnimUtil {
    @JvmField val FLOAT_IN_INTERPOLATOR: TimeInterpolator = DecelerateInterpolator()
}
