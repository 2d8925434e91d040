// Stand-in for the engine library's file folder: a path below a root folder.
package rs.lib.mp.file

import java.io.File

class FileDir(parentPath: String, name: String) {
    val path: String = File(parentPath, name).path

    fun exists(): Boolean = File(path).isDirectory
}
