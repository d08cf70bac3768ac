/*
 * Keeps at most maxSize elements in insertion order, evicting the oldest when a new one arrives at
 * capacity.
 */
package com.galrinia.client

import java.util.LinkedHashSet

class LimitedSizeSet<T>(private val maxSize: Int): LinkedHashSet<T>(maxSize) {
    override fun add(element: T): Boolean {
        // Re-adding an existing element evicts nothing.
        if (size >= maxSize && !contains(element)) {
            // Drop the oldest element to make room
            val iterator = iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
        return super.add(element)
    }
}
