// Stands in for the framework's per-page proxy of the content catcher: it hands a page's touches to the gesture listener the catcher sets.
package miui.contentcatcher

import android.view.MotionEvent
import io.github.libxposed.api.XposedDispatch
import miui.contentcatcher.sdk.Token

class InterceptorProxy(@JvmField val mToken: Token) {
    @JvmField var mInterceptor: Any? = null

    fun setInterceptor(interceptor: Any?) {
        XposedDispatch.call(this, "setInterceptor", arrayOf(interceptor)) { a -> mInterceptor = a[0] }
    }

    // True when a gesture listener watches this page.
    fun dispatchTouchEvent(event: MotionEvent): Boolean =
        XposedDispatch.call(this, "dispatchTouchEvent", arrayOf(event)) { mInterceptor != null } as Boolean
}
