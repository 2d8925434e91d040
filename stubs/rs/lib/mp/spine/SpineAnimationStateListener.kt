// Stand-in for the engine library's Spine listener: told of a track entry's events as they
// happen, typed as in the Spine runtime (0 start, 1 interrupt, 2 end, 3 complete, 4 dispose,
// 5 event); the name is the named event's, or else the clip's.
package rs.lib.mp.spine

import rs.lib.mp.pixi.Renderer

abstract class SpineAnimationStateListener(val renderer: Renderer) {
    abstract fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String)
}
