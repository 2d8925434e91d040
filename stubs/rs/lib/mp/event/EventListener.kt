// Stand-in for the engine library's event listener, and the listener class that some callers
// extend under the name EventDispatcher.
package rs.lib.mp.event

interface EventListener<T> {
    fun onEvent(value: T)
}

abstract class EventDispatcher<T> : EventListener<T>
