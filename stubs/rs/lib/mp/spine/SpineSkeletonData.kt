// Stand-in for Spine skeleton data, read from a placeholder skeleton file: a line a fact,
// "clip <name> <seconds> [<event>@<seconds> ...]", "skin <name>", "slot <name> [<attachment>]".
package rs.lib.mp.spine

import java.io.File

class SpineClip(val name: String, val duration: Float, val events: List<Pair<String, Float>>)

class SpineSkeletonData(val name: String) {
    val clips = LinkedHashMap<String, SpineClip>()
    val skins = ArrayList<String>()
    val slots = LinkedHashMap<String, String?>()

    companion object {
        fun read(file: File): SpineSkeletonData {
            val data = SpineSkeletonData(file.nameWithoutExtension)
            for (line in file.readLines()) {
                val f = line.trim().split(Regex("\\s+"))
                when (f[0]) {
                    "clip" -> data.clips[f[1]] = SpineClip(f[1], f[2].toFloat(), f.drop(3).map {
                        Pair(it.substringBefore('@'), it.substringAfter('@').toFloat())
                    })
                    "skin" -> data.skins.add(f[1])
                    "slot" -> data.slots[f[1]] = f.getOrNull(2)
                }
            }
            return data
        }
    }
}
