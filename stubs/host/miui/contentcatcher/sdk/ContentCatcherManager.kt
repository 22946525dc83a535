// Stands in for the content catcher SDK's manager: the catch jobs each client app has enabled.
package miui.contentcatcher.sdk

import io.github.libxposed.api.XposedDispatch

class ContentCatcherManager {
    // "package#job" -> enabled.
    @JvmField val mClientConfigs = HashMap<String, Boolean>()

    fun updateClientConfig(pkg: String, job: String, enabled: Boolean) {
        XposedDispatch.call(this, "updateClientConfig", arrayOf(pkg, job, enabled)) { a ->
            mClientConfigs["${a[0]}#${a[1]}"] = a[2] as Boolean
        }
    }

    // The last result the catcher handed over.
    @JvmField var mLastResult: ContentResult? = null

    fun onContentCatched(result: ContentResult) {
        XposedDispatch.call(this, "onContentCatched", arrayOf(result)) { a -> mLastResult = a[0] as ContentResult }
    }

    companion object {
        private val instance = ContentCatcherManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
