// Stands in for the content catcher SDK's token: the app page (package, activity) a catch belongs to.
package miui.contentcatcher.sdk

class Token(val pkgName: String, val activityName: String, id: Int)
