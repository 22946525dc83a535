// Stands in for the portal's panel-closing event (com.miui.contentextension.text.PrirafenServiceCancelEvent).
package com.miui.contentextension.text

class PrirafenServiceCancelEvent(val cancel: Boolean, val id: Int, val quitType: String, val moduleType: String)
