package com.dorbefen.locationmanager.kotlin

/**
 * An event subscription.
 *
 * Call [close] to stop receiving events.
 */
class EventSubscription(private val cancel: () -> Unit) : AutoCloseable {

    @Volatile
    private var cancelled = false

    /**
     * Cancel this subscription. Safe to call multiple times.
     */
    override fun close() {
        // The flag turns repeated close calls into no-ops, so cancel runs once per sequence of
        // calls.
        if (!cancelled) {
            cancelled = true
            cancel.invoke()
        }
    }

    /**
     * Identity equality lets two subscriptions built from the same lambda coexist in one set.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)

    /** Adds this subscription to [set] and returns it. */
    fun storeIn(set: MutableSet<EventSubscription>): EventSubscription {
        // Adding the same instance twice leaves the set unchanged.
        set.add(this)
        return this
    }
}
