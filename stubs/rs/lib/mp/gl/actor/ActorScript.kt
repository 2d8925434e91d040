// Stand-in for the engine library's actor script: a script that moves one actor.
package rs.lib.mp.gl.actor

import script.Script

open class ActorScript(val actor: Actor) : Script()
