/*
 * Checks downloading and reading sprite trees and spine objects. A temp copy of the example
 * landscape resources serves as the remote folder, and another temp folder is the local cache. The
 * cases cover a download by file URL, an HTTP download carrying the cache version, failure
 * followed by retry, cancelling, a disposed renderer, and an object that shows its tree only while
 * attached and wanted. setUp sets the FileSystemConfig paths before building the host and opening
 * the example.
 */
package yo.lib.mp.gl.landscape.core

import app.ExampleTreeObject
import app.Host
import app.openExample
import app.runUntilFinished
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import rs.lib.mp.file.FileSystemConfig

class LandscapeZipLoadTest {
    private lateinit var server: File
    private lateinit var host: Host
    private lateinit var landscape: Landscape

    @Before
    fun setUp() {
        server = Files.createTempDirectory("server").toFile()
        File("src/main/resources/landscapes/example").copyRecursively(File(server, "example"))
        FileSystemConfig.remoteDirPath = server.toURI().toString()
        FileSystemConfig.localDirPath = Files.createTempDirectory("local").toString()
        host = Host {}
        landscape = openExample(host)
    }

    /**
     * Downloads name at index 0, so the zip tree_0.zip for "tree", from the copied example folder
     * by file URL.
     */
    private fun treeTask(name: String) = SpriteTreeDownloadTask(landscape, name, 0, server.toURI().toString() + "example", "example")

    @Test
    fun downloadsAndReadsASpriteTree() {
        val task = treeTask("tree")
        task.start()
        host.runUntilFinished(task)
        assertTrue(task.isSuccess)
        assertEquals(80, task.spriteTree!!.texture.width)
        assertEquals(listOf("wave", "foam"), task.spriteTree!!.frames.keys.toList())
    }

    @Test
    fun downloadsByUrlWithTheCacheVersion() {
        val requests = ArrayList<String>()
        // Port 0 takes any free port, which is read back through http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            // Serves the file in the copied example folder that matches the request path; the
            // query is ignored.
            val zip = File(server, "example" + exchange.requestURI.path).readBytes()
            exchange.sendResponseHeaders(200, zip.size.toLong())
            exchange.responseBody.use { it.write(zip) }
        }
        http.start()
        try {
            val task = SpriteTreeDownloadTask(landscape, "tree", 0, "http://127.0.0.1:" + http.address.port, "example")
            task.cacheVersion = 5
            task.start()
            host.runUntilFinished(task)
            assertTrue(task.isSuccess)
            // Exactly one request must be made, with cache version 5 as its query.
            assertEquals(listOf("/tree_0.zip?5"), requests)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun failedDownloadEndsInErrorAndRetryTriesAgain() {
        val zip = File(server, "example/tree_0.zip")
        val aside = File(server, "aside.zip")
        // Moving the zip aside makes the first download fail. Moving it back lets the retry
        // succeed.
        zip.renameTo(aside)
        val task = treeTask("tree")
        task.start()
        host.runUntilFinished(task)
        assertNotNull(task.error)
        aside.renameTo(zip)
        task.retry(true)
        host.runUntilFinished(task)
        assertNull(task.error)
        assertTrue(task.isSuccess)
    }

    @Test
    fun cancelStopsTheInnerTaskAndDisposedRendererFails() {
        val task = treeTask("tree")
        task.start()
        // Cancelled straight after start, so the unpacked tree_0 folder must not be left in the
        // local cache.
        task.cancel()
        host.waitMs(100)
        assertTrue(task.isCancelled)
        assertFalse(File(FileSystemConfig.localDirPath, "example/tree_0").exists())

        val late = treeTask("tree")
        // With the renderer disposed before start, the task must end with the error id "error".
        host.renderer.dispose()
        late.start()
        host.runUntilFinished(late)
        assertEquals("error", late.error!!.id)
    }

    @Test
    fun loadsSpineObjectOrLeavesItNull() {
        val task = LandscapeSpineLoadTask(landscape, "lamp", arrayOf("lamp.skel"), "spine", 0)
        task.start()
        host.runUntilFinished(task)
        // lamp.skel must yield the clips idle and blink, in that order. A missing skel leaves
        // error set and obj null.
        assertEquals(listOf("idle", "blink"), task.obj!!.skeletons[0].clips.keys.toList())

        val failing = LandscapeSpineLoadTask(landscape, "lamp", arrayOf("none.skel"), "spine", 0)
        failing.start()
        host.runUntilFinished(failing)
        assertNotNull(failing.error)
        assertNull(failing.obj)
    }

    @Test
    fun preloadingObjectShowsOnlyWhileAttachedAndWanted() {
        val download = treeTask("tree")
        download.start()
        host.runUntilFinished(download)
        // Local path of the unpacked tree, without the .png extension.
        val path = File(FileSystemConfig.localDirPath, "example/tree_0/tree").path
        val tree = ExampleTreeObject(path)
        landscape.addPart(tree)
        tree.attach()
        host.waitMs(32)
        assertEquals(listOf("wave", "foam"), tree.shown!!.children.map { it.name })
        tree.wanted = false
        // Setting wanted to false must clear shown at once, with no frame wait.
        assertNull(tree.shown)
        // Once the image is deleted, showing again must not need the file on disk.
        File(path + ".png").delete()
        tree.wanted = true
        assertNotNull(tree.shown)
        tree.detach()
        assertNull(tree.shown)
        // Detaching must leave nothing in the landscape's container.
        assertTrue(landscape.view.container.children.isEmpty())

        val disposed = ExampleTreeObject(path.replace("tree_0/tree", "tree_0/none"))
        landscape.addPart(disposed)
        disposed.attach()
        disposed.dispose()
        host.waitMs(32)
        // An object disposed right after attach must still show nothing once the frames have run.
        assertNull(disposed.shown)

        val failed = ExampleTreeObject(path.replace("tree_0/tree", "tree_0/none"))
        landscape.addPart(failed)
        failed.attach()
        host.waitMs(32)
        // A path with no files fails its load and leaves shown null.
        assertNull(failed.shown)
    }
}
