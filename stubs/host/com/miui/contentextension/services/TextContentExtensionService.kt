// Stands in for the portal's text recognition service (com.miui.contentextension.services.TextContentExtensionService).
package com.miui.contentextension.services

import android.app.ActivityThread
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.IBinder
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.miui.contentextension.text.PrirafenServiceCancelEvent
import com.miui.contentextension.text.floatview.PrirafenMainFloatView
import com.miui.contentextension.text.floatview.PrirafenSplashFloatView
import com.miui.contentextension.utils.ContentCatcherUtil
import io.github.libxposed.api.XposedDispatch
import miui.contentcatcher.sdk.ContentResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TextContentExtensionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    @JvmField var mIsTesting = false
    // The selector window of the current pick.
    @JvmField var mMainFloatView: PrirafenMainFloatView? = null
    // The bubble of the current pick.
    @JvmField var mSplashFloatView: PrirafenSplashFloatView? = null

    // Shows the selector window; with showCard its recognition card expands too.
    fun showMainFloatView(showCard: Boolean) {
        XposedDispatch.call(this, "showMainFloatView", arrayOf(showCard)) { a ->
            (mMainFloatView ?: PrirafenMainFloatView(this).also { mMainFloatView = it }).showFloatView(a[0] as Boolean)
            sIsMainFloatViewShowing = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerContentListener()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    // A panel asks to close the pick (after 分享, for one).
    @Subscribe
    fun onServiceCancel(event: PrirafenServiceCancelEvent) {
        if (event.cancel) destroyFloatView()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        XposedDispatch.call(this, "onStartCommand", arrayOf(intent, flags, startId)) { scheduleStopSelfJob(); START_NOT_STICKY } as Int

    // Subscribes to the catcher while the portal is switched on.
    fun registerContentListener() {
        XposedDispatch.call(this, "registerContentListener", arrayOf()) {
            ContentCatcherUtil.switchCatcherConfig(this, ContentCatcherUtil.getIntForUser(this, "content_catcher_network_enabled_content_extension") == 1)
        }
    }

    // Stops the idle service (at once here).
    fun scheduleStopSelfJob() {
        XposedDispatch.call(this, "scheduleStopSelfJob", arrayOf()) { stopSelf() }
    }

    // A pick is refused while the keyboard shows or another pick runs; true when it starts.
    fun onStartPick(): Boolean = XposedDispatch.call(this, "onStartPick", arrayOf()) {
        if (sKeyboardIsShowing || !sIsTaskFinished) false else { sIsTaskFinished = false; true }
    } as Boolean

    fun parseInjectorToken(result: ContentResult) {}

    fun onPickText(result: ContentResult) {
        XposedDispatch.call(this, "onPickText", arrayOf(result)) {
            val pick = result.getParams("text_pick")?.get("pick_mode") as? Bundle
            sContent = pick?.getString("viewContent")
            val image = imagePick(result)
            // Text opens the pick in its mode, else a picture does; a pick with neither ends the task.
            val bundle = if (sContent.isNullOrBlank()) image else pick
            if (bundle == null) sIsTaskFinished = true
            else if (initPresentationType(result)) {
                parseTouchPointsAndViewRect(bundle)
                if (bundle === pick) startPickTextTask() else startPickImageTask()
            }
        }
    }

    // Text mode when the catcher caught text; false when there is nothing to show.
    fun initPresentationType(result: ContentResult): Boolean {
        sIsTextMode = result.getParams("text_pick") != null
        return sIsTextMode || result.getParams("image_pick") != null
    }

    // The phone's selector keeps the touch points and view bounds; the stand-in's selector needs neither.
    fun parseTouchPointsAndViewRect(bundle: Bundle) {}

    fun startPickTextTask() {
        XposedDispatch.call(this, "startPickTextTask", arrayOf()) { startPickTask() }
    }

    fun startPickImageTask() {
        XposedDispatch.call(this, "startPickImageTask", arrayOf()) {
            startPickTask()
            // The picked picture is the one the image card shows.
            mCatcherResult?.let(::imagePick)?.getParcelable<Bitmap>("viewBitmap")?.let { bitmap = it }
        }
    }

    private fun imagePick(result: ContentResult) = result.getParams("image_pick")?.get("image_pick_mode") as? Bundle

    // A pick runs with the selector on a screenshot and the bubble shown.
    private fun startPickTask() {
        sIsTaskFinished = false
        sIsMainFloatViewShowing = false
        mMainFloatView = PrirafenMainFloatView(this).apply { mScreenShot = screenshot() }
        mSplashFloatView = PrirafenSplashFloatView(this).apply { showRecognizeFloatView() }
    }

    // The screen as the phone captures it: the window of the activity in front.
    private fun screenshot(): Bitmap? = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        .firstOrNull()?.window?.decorView?.takeIf { it.width > 0 }
        ?.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }

    fun destroyFloatView() {
        XposedDispatch.call(this, "destroyFloatView", arrayOf()) {
            mSplashFloatView?.hideSplashFloatView(false)
            mSplashFloatView = null
            mMainFloatView?.hideFloatView()
            mMainFloatView = null
            sIsMainFloatViewShowing = false
            sIsTaskFinished = true
        }
    }

    // The catcher's content listener (an anonymous class in the portal).
    inner class `1` {
        fun onContentReceived(result: ContentResult) {
            XposedDispatch.call(this, "onContentReceived", arrayOf(result)) {
                if (!sKeyboardIsShowing && sIsTaskFinished) {
                    sIsTaskFinished = false
                    mCatcherResult = result
                    parseInjectorToken(result)
                    sIsTextMode = result.getParams("text_pick") != null
                    onPickText(result)
                }
            }
        }
    }

    class KeyboardWatcherReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            XposedDispatch.call(this, "onReceive", arrayOf(context, intent)) { sKeyboardIsShowing = intent.getBooleanExtra("show", false) }
        }
    }

    companion object {
        // Text of the current long-press pick.
        @JvmField var sContent: String? = null
        @JvmField var sIsTextMode = false
        @JvmField var sIsOtherMode = false
        @JvmField var sIsMainFloatViewShowing = false
        @JvmField var sIsTaskFinished = true
        @JvmField var sKeyboardIsShowing = false
        // The content of the current pick.
        @JvmField var mCatcherResult: ContentResult? = null
        // The captured screen image; the image panel saves it.
        @JvmStatic var bitmap: Bitmap? = null
        @JvmStatic var backupBitmap: Bitmap? = null

        @JvmStatic fun isTextMode(): Boolean = sIsTextMode

        @JvmStatic fun getClipboardContent(): String? = ActivityThread.currentApplication()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
    }
}
