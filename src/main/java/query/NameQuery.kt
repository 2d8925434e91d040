package query

import rs.lib.mp.pixi.DisplayObject

/** Finds display objects by name. */
class NameQuery(private val name: String) : (DisplayObject) -> Boolean {
    /**
     * An exact, case-sensitive match, usable as a predicate.
     */
    override fun invoke(o: DisplayObject): Boolean = o.name == name
}
