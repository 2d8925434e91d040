/*
 * Checks the landscape class load task against the landscape registry. With a part whose preload
 * Task does not finish, the load is still running after setup, and cancelling it disposes the
 * landscape it built. A manifest with no views makes start throw IllegalStateException.
 */
package yo.lib.mp.gl.landscape.core

import app.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class LandscapeClassLoadTaskTest {
    @Test
    fun cancelAfterSetupDisposesTheLandscape() {
        val host = Host {}
        val slowPart = object : LandscapePart() {
            override fun doCreatePreloadTask(): Task = Task()
        }
        host.context.landscapeRegistry.register("slow", LandscapeManifest("Slow", listOf(LandscapeViewManifest("main", 10f, 10f)))) {
            Landscape().apply { addPart(slowPart) }
        }
        val task = LandscapeClassLoadTask(host.context, "slow")
        task.start()
        host.waitMs(100)
        assertTrue(task.isRunning)
        assertFalse(task.landscape.isDisposed)
        task.cancel()
        // The landscape must already be disposed when cancel returns, with no wait in between.
        assertTrue(task.landscape.isDisposed)
    }

    @Test(expected = IllegalStateException::class)
    fun setupNeedsAView() {
        val host = Host {}
        host.context.landscapeRegistry.register("viewless", LandscapeManifest("Viewless", emptyList())) { Landscape() }
        LandscapeClassLoadTask(host.context, "viewless").start()
    }
}
