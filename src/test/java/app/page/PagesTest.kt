/*
 * Checks the editor pages through the host. The page lifecycle covers start, hide and show one
 * frame later, finish and stop. Loading a generated PNG opens a photo landscape with its mask. The
 * horizon page takes its level from the mask, the saved manifest or four fifths of the height, and
 * pauses the renderer while it is open. The sky cutout page can go back, keep the mask, or replace
 * it, which opens a new landscape.
 */
package app.page

import app.Host
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import photo.PhotoLandscapeView
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class PagesTest {
    /**
     * Each test instance writes its images into its own temp directory.
     */
    private val dir = Files.createTempDirectory("pages").toFile()

    /** A photo, 200 by 120, with blue sky above row [horizon] and green ground below; or its mask. */
    private fun image(name: String, horizon: Int, mask: Boolean = false): String {
        val image = BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 120) for (x in 0 until 200) {
            // Rows above horizon are sky (white in a mask) and rows from horizon down are ground
            // (black in a mask), so horizon 70 makes row 69 the last sky row.
            image.setRGB(x, y, if (y < horizon) (if (mask) 0xFFFFFF else 0x5A96E6) else (if (mask) 0 else 0x3C8C32))
        }
        val file = File(dir, name)
        ImageIO.write(image, "png", file)
        return file.path
    }

    private fun hostWithPhoto(): Host {
        val host = Host {}
        host.execute("page photo")
        // Opens the photo landscape from a 200 by 120 photo whose ground starts at row 70.
        host.execute("pick " + image("photo.png", 70))
        return host
    }

    /**
     * Records onShow and onHide calls so the lifecycle test can check their order.
     */
    private class TestPage : TitledPage("Test") {
        val calls = ArrayList<String>()
        override fun onShow() {
            calls.add("show")
        }

        override fun onHide() {
            calls.add("hide")
        }
    }

    @Test
    fun pageLifecycle() {
        val host = Host {}
        val page = TestPage()
        page.host = PageHost(host)
        val events = ArrayList<String>()
        // The finish event sees isRunning already false.
        page.getFinishEvent().add { events.add("finish, running=" + page.isRunning) }
        page.start()
        assertTrue(page.isRunning)
        assertEquals(emptyList<String>(), page.calls)
        // onHide runs only after a 16 ms frame passes, not inside start.
        host.waitMs(16)
        assertEquals(listOf("hide"), page.calls)
        // Starting a page that is already running throws.
        assertThrows { page.start() }
        page.finish()
        assertEquals(listOf("finish, running=false"), events)
        host.waitMs(16)
        // onShow comes one frame after finish, so hide always precedes show here.
        assertEquals(listOf("hide", "show"), page.calls)
        // After finish, both stop and a second finish throw.
        assertThrows { page.stop() }
        assertThrows { page.finish() }
    }

    /**
     * Passes only if the block throws an Error. An Exception escapes and fails the test, and no
     * throw at all raises the AssertionError below.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: Error) {
            return
        }
        throw AssertionError("no error")
    }

    @Test
    fun photoLoadOpensThePhotoLandscapeOrGoesBack() {
        val host = hostWithPhoto()
        val view = host.landscape!!.view as PhotoLandscapeView
        assertEquals(200, view.getMask()!!.width)
        // A mask pixel sits at row × 200 + column; column 0 of row 69 is sky (0xFF) and of row 70
        // is ground (0).
        assertEquals(0xFF.toByte(), view.getMask()!!.pixels!![69 * 200])
        assertEquals(0.toByte(), view.getMask()!!.pixels!![70 * 200])
        assertNotNull(view.container.getChildByNameOrNull("photo"))

        val page = PhotoLoadPage(ui.LandscapeEditorUi.PhotoSource.GALLERY)
        val finished = ArrayList<Any?>()
        page.getFinishEvent().add { finished.add(it) }
        PageHost(host).start(page)
        // Cancelling the pick stops the page without firing its finish event.
        host.execute("pick cancel")
        assertFalse(page.isRunning)
        assertTrue(finished.isEmpty())
    }

    @Test
    fun horizonLevelEditsAndRestores() {
        val host = hostWithPhoto()
        val root = host.root
        val renderer = root.getLandscapeRenderer()
        host.execute("page horizon")
        val thumb = root.children.first { it is Sprite } as Sprite
        val i = root.children.indexOf(root.background)
        // The page puts a Quad right after the background and the thumb two places after that.
        assertTrue(root.children[i + 1] is Quad)
        assertSame(thumb, root.children[i + 3])
        // While the page is open, the sky mask, the context and the view's playing are all
        // switched off.
        assertFalse(renderer.getSky().getModel().getMask().isEnabled)
        assertFalse(renderer.getContext().isEnabled)
        assertFalse(renderer.getView().isPlaying)
        // The level comes from the mask: the lowest sky row, 69, at the view's scale of 6.
        assertEquals(69f * 6, thumb.y)

        host.execute("drag 300 120")
        host.execute("release")
        // Dragging to y 120 puts the thumb at 120 and saves 120 / 6 = 20 as the manifest's
        // horizonLevel.
        assertEquals(120f, thumb.y)
        assertEquals(20, LandscapeInfoCollection.get(host.landscape!!.info.id).manifest.horizonLevel)
        host.execute("drag 300 5000")
        host.execute("release")
        // A drag far below the image is clamped to its bottom, 120 × 6 = 720.
        assertEquals(120f * 6, thumb.y)

        host.execute("page sky")
        // After a frame on the sky page the thumb is removed and the mask, context and playing are
        // restored.
        host.waitMs(16)
        assertEquals(-1, root.children.indexOf(thumb))
        assertTrue(renderer.getSky().getModel().getMask().isEnabled)
        assertTrue(renderer.getContext().isEnabled)
        assertTrue(renderer.getView().isPlaying)
        // Going back leaves the sky page without replacing the mask.
        host.execute("cutout back")

        // Reopened, the level comes from the manifest.
        host.execute("page horizon")
        assertEquals(120f * 6, (root.children.first { it is Sprite } as Sprite).y)
    }

    @Test
    fun horizonLevelFallsBackToFourFifthsOfTheHeight() {
        val host = Host {}
        host.execute("page photo")
        host.execute("pick " + image("ground.png", 0))
        host.execute("page horizon")
        // An all-ground mask (horizon 0) has no sky row, so the level falls back to 4/5 × 120 =
        // 96, scaled by 6 to 576.
        assertEquals(96f * 6, (host.root.children.first { it is Sprite } as Sprite).y)
    }

    @Test
    fun horizonLevelWithoutAManifestLevelFallsBackAtAnyVectorScale() {
        val host = Host {}
        // The view is 1200 by 720 with a fourth argument of 2 and no horizonLevel; the fallback
        // 720 × 0.8 = 576 does not change with that argument.
        host.context.landscapeRegistry.register("scaled", LandscapeManifest("Scaled", listOf(LandscapeViewManifest("main", 1200f, 720f, 2f)))) {
            Landscape()
        }
        host.execute("open scaled")
        host.execute("page horizon")
        assertEquals(720f * 0.8f, (host.root.children.first { it is Sprite } as Sprite).y)
    }

    @Test
    fun skyCutoutKeepsOrReplacesTheMask() {
        val printed = ArrayList<String>()
        val host = Host { printed.add(it) }
        host.execute("page photo")
        host.execute("pick " + image("photo.png", 70))
        val landscape = host.landscape!!
        // "back" must not print "page sky finished", while "keep" and a path to a file that was
        // never written must print it; all three keep the same landscape open.
        for (answer in listOf("back", "keep", File(dir, "none.png").path)) {
            printed.clear()
            host.execute("page sky")
            host.execute("cutout $answer")
            assertEquals(answer, answer != "back", printed.contains("page sky finished"))
            assertSame(landscape, host.landscape)
        }
        host.execute("page sky")
        // A real mask with its ground from row 50 replaces the landscape: the old one is disposed
        // and the new mask has sky down to row 49.
        host.execute("cutout " + image("mask.png", 50, true))
        assertTrue(landscape.isDisposed)
        val view = host.landscape!!.view as PhotoLandscapeView
        assertEquals(0xFF.toByte(), view.getMask()!!.pixels!![49 * 200])
        assertEquals(0.toByte(), view.getMask()!!.pixels!![50 * 200])
        // After the replacement the landscape's info has no reload pending.
        assertFalse(LandscapeInfoCollection.get(host.landscape!!.info.id).isReloadPending)
    }

    @Test
    fun reopenWithANewMaskKeepsTheSavedHorizonLevel() {
        val host = hostWithPhoto()
        host.execute("page horizon")
        host.execute("drag 300 120")
        host.execute("release")
        host.execute("page photo")
        host.execute("pick " + image("photo.png", 70))
        host.execute("page sky")
        host.execute("cutout " + image("mask.png", 50, true))
        host.execute("page horizon")
        // The dragged level 120 survives a new photo and mask, although the new mask alone would
        // give 49 × 6 = 294.
        assertEquals(120f, (host.root.children.first { it is Sprite } as Sprite).y)
    }
}
