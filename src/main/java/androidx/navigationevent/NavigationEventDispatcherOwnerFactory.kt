/*
 * Wraps a given NavigationEventDispatcher in an anonymous NavigationEventDispatcherOwner whose
 * getter always returns the dispatcher passed to create.
 */
@file:JvmName("NavigationEventDispatcherOwnerFactory")

package androidx.navigationevent

/** @suppress */
public fun create(
    navigationEventDispatcher: NavigationEventDispatcher,
): NavigationEventDispatcherOwner =
    object : NavigationEventDispatcherOwner {
        override val navigationEventDispatcher: NavigationEventDispatcher
            get() = navigationEventDispatcher
    }
