// Stand-in for the engine library's delta event: an event that carries what changed.
package rs.lib.mp.event

class DeltaEvent(val data: Any?) : Event("change") {
    val delta: Any?
        get() = data
}
