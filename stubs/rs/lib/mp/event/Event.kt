// Stand-in for the engine library's event: carries its type.
package rs.lib.mp.event

open class Event(val type: String)
