/*
 * A lazy property delegate that can also be set. The first read runs the initializer once, even
 * when threads race, and a value set before then means it never runs.
 */
package com.fyber.offerwall

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SynchronizedLazyProperty<T> (private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private object UNINITIALIZED

    @Volatile
    private var value: Any? = UNINITIALIZED

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The fast path reads the volatile field without locking once a value is there.
        return value.let {
            @Suppress("UNCHECKED_CAST")
            if (it !== UNINITIALIZED) {
                return it as T
            }
            synchronized(this) {
                // Checks again under the lock, so a thread that lost the race returns the winner's
                // value instead of running the initializer a second time.
                value.let {
                    if (it !== UNINITIALIZED) {
                        @Suppress("UNCHECKED_CAST")
                        return it as T
                    }
                    // If the initializer throws, the field keeps its marker and the next read
                    // tries again.
                    initializer().also {
                        value = it
                    }
                }
            }
        }
    }

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
        synchronized(this) {
            value = newValue
        }
    }
}
