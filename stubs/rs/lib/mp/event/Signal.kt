// Stand-in for the engine library's signal: a list of listeners that dispatch calls in order.
package rs.lib.mp.event

class Signal<T> {
    private val listeners = mutableListOf<Pair<(T) -> Unit, Boolean>>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener to false)
    }

    fun addOnce(listener: (T) -> Unit) {
        listeners.add(listener to true)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.removeAll { it.first == listener }
    }

    fun add(listener: EventListener<in T>) {
        listeners.add(listener::onEvent to false)
    }

    fun remove(listener: EventListener<in T>) {
        listeners.removeAll { it.first == listener::onEvent }
    }

    fun clear() {
        listeners.clear()
    }

    /** Dispatches a plain event, for signals of events that carry nothing. */
    @Suppress("UNCHECKED_CAST")
    fun dispatch() = dispatch(Event("dispatch") as T)

    fun dispatch(value: T) {
        for (entry in listeners.toList()) {
            if (entry.second) listeners.remove(entry)
            entry.first(value)
        }
    }
}
