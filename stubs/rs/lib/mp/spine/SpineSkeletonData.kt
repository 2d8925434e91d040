// Stand-in for Spine skeleton data, read from a placeholder skeleton file: a line a fact,
// "clip <seconds> <name>", "event <seconds> <event> <clip name>", "skin <name>",
// "slot <name> [<attachment>]".
package rs.lib.mp.spine

import java.io.File

class SpineClip(val name: String, val duration: Float, val events: MutableList<Pair<String, Float>> = ArrayList()) {
    companion object {
        @JvmField
        val EMPTY = SpineClip("<empty>", 0f)
    }
}

class SpineSkeletonData(val name: String) {
    val clips = LinkedHashMap<String, SpineClip>()
    val skins = ArrayList<String>()
    val slots = LinkedHashMap<String, String?>()

    companion object {
        fun read(file: File): SpineSkeletonData = read(file.nameWithoutExtension, file.readLines())

        fun read(name: String, lines: List<String>): SpineSkeletonData {
            val data = SpineSkeletonData(name)
            for (line in lines.filter { it.isNotBlank() }) {
                val f = line.trim().split(Regex("\\s+"), 4)
                when (f[0]) {
                    "clip" -> {
                        val name = line.trim().split(Regex("\\s+"), 3)[2]
                        data.clips[name] = SpineClip(name, f[1].toFloat())
                    }
                    "event" -> data.clips.getValue(f[3]).events.add(Pair(f[2], f[1].toFloat()))
                    "skin" -> data.skins.add(f[1])
                    "slot" -> data.slots[f[1]] = f.getOrNull(2)
                }
            }
            return data
        }
    }
}
