// The start: plays the loader's part on the phone's runtime (Robolectric), then opens the portal's
// settings screen and prints what it shows. Run by the README's start command.
package example

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoaderExample {
    @Test
    fun start() {
        // Log output from the module and the hosts goes to the run's own printout until the stream
        // is reset to null at the end of start.
        ShadowLog.stream = System.out
        Loader.installModule()
        val module = Loader.loadAll()
        // One instance runs through system_server, the portal and the catcher, so this count
        // covers the hooks from all three loads.
        println("== module loaded: ${module.hookHandles.size} hooks installed")
        val settings = Loader.openSettings()
        show("portal settings", settings)
        Screen.click(settings.window.decorView, "模块设置")
        // page stays null when the tap started nothing, and the screenshot below then falls back
        // to the settings screen.
        val page = Loader.openStarted(settings)?.also { show("模块设置", it) }
        Screen.click(settings.window.decorView, "复制直达")
        Loader.openStarted(settings)?.let { show("复制直达", it) }
        System.getProperty("example.screenshot")?.takeIf { it.isNotBlank() }?.let {
            Screen.screenshot((page ?: settings).window.decorView, File(it))
            println("== screenshot saved to $it")
        }
        // Without the property neither branch runs; "changed" reinstalls the APK with a different
        // portal fingerprint first, and a declined reload prints 0 hooks.
        when (System.getProperty("example.reload")) {
            "unchanged" -> println("== reload of an unchanged module: " + (Loader.hotReload(module, Loader.PORTAL)?.let { "reinstalled" } ?: "declined"))
            "changed" -> {
                Loader.installModule { it.setProperty("portal", "updated") }
                val fresh = Loader.hotReload(module, Loader.PORTAL)
                println("== reload of a changed module: ${fresh?.hookHandles?.size ?: 0} hooks reinstalled")
            }
        }
        ShadowLog.stream = null
    }

    private fun show(title: String, screen: Activity) {
        println("== $title: ${screen.title}")
        Screen.texts(screen.window.decorView).forEach { println("  $it") }
    }
}
