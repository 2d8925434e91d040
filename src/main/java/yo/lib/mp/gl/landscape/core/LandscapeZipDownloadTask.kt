package yo.lib.mp.gl.landscape.core

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDir
import rs.lib.mp.file.FileSystemConfig
import rs.lib.mp.task.GroupTask
import util.Log

/**
 * Downloads <fileName>_<index>.zip of a landscape from its URL, by default in the landscape's
 * folder on the landscape server (FileSystemConfig's remote folder, a URL), and unpacks it into a
 * local folder, then runs the content tasks that a subclass adds. A folder already unpacked is
 * used again, unless the load is manual.
 */
open class LandscapeZipDownloadTask(val landscape: Landscape, val fileName: String, private val index: Int) :
    GroupTask() {
    /**
     * For fileName "sky" and index 2 the zip is sky_2.zip, unpacked into <local dir>/<landscape
     * id>/sky_2.
     */
    private val zipName = fileName + "_" + index
    val dir = FileDir(FileSystemConfig.localDirPath, landscape.info.id + "/" + zipName)
    private var fileNames: List<String> = emptyList()
    private var manual = false
    private var url: String? = null

    fun setFileNames(names: List<String>) {
        fileNames = names
    }

    fun setManual(value: Boolean) {
        manual = value
    }

    fun setUrl(value: String) {
        url = value
    }

    override fun doStart() {
        try {
            // A manual load always downloads again; otherwise only a missing folder or a missing
            // listed file does. With no file names set, an existing folder is enough.
            if (manual || !dir.exists() || fileNames.any { !File(dir.path, it).isFile }) download()
            // Checked again after downloading, so a zip that lacks a listed file fails the task
            // before any content task is added.
            val missing = fileNames.filter { !File(dir.path, it).isFile }
            if (missing.isNotEmpty()) throw IOException("$zipName.zip lacks $missing")
        } catch (e: IOException) {
            Log.warning("landscape zip download failed: $e")
            errorFinish(RsError("download", e.toString()))
            return
        }
        // Content tasks are added only once the files are in place, and before super.doStart().
        addContentTasks()
        super.doStart()
    }

    private fun download() {
        // A URL from setUrl takes precedence. Otherwise trailing slashes of the remote folder are
        // dropped, so a folder given with or without a final '/' yields a single '/' before the
        // id.
        val url = URL(url ?: ((FileSystemConfig.remoteDirPath ?: throw IOException("no landscape server set")).trimEnd('/') + "/" + landscape.info.id + "/" + zipName + ".zip"))
        val target = File(dir.path)
        // The old folder is wiped first, so no file from an earlier zip survives the new one.
        target.deleteRecursively()
        target.mkdirs()
        ZipInputStream(url.openStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parents are made for every file, because a zip need not list a directory
                    // entry before the files in it.
                    file.parentFile.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    /** Adds the tasks that read the unpacked files. */
    protected open fun addContentTasks() {}
}
