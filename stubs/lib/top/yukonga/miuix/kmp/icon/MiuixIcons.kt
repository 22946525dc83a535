// Stands in for the miuix Compose library (not served), written from this module's callers.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Regular
}
