// Stands in for system_server's activity record (com.android.server.wm.ActivityRecord).
package com.android.server.wm

import android.content.ComponentName

class ActivityRecord(@JvmField val mActivityComponent: ComponentName)
