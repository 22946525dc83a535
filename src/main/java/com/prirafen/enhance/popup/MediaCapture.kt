/*
 * Holds one media item's uri, mime type, name and video or animated flags.
 */
package com.prirafen.enhance.popup

data class MediaCapture(val uri: String, val mime: String, val name: String, val video: Boolean, val animated: Boolean)
