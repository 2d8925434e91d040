/*
 * Checks the Norvinix light layer. Its sheet has 598 frames. None of the lights are lit at noon
 * and some are lit in the evening as the host's time changes. It also covers play on and off, a
 * light-only context change that re-tints without relighting, removal and disposal on detach, and
 * placing the lights inside a landscape's body container.
 */
package app.norvinix

import app.Host
import landscapecontext.LandscapeContextDelta
import light.LightLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class NorvinixLandscapeTest {
    /**
     * Finds the layer by name in the current landscape's container; the cast fails if it is
     * missing.
     */
    private fun lights(host: Host) = host.landscape!!.view.container.findByName("Norvinix") as LightLayer

    @Test
    fun addsAllLightsAndLightsThemByTheMoment() {
        val host = Host {}
        host.execute("time 2026-12-12 12:00")
        host.execute("open norvinix")
        val lights = lights(host)
        assertEquals(598, lights.sheet.frames.size)
        assertEquals(Rectangle(7.75f, 28.25f, 16f, 5f), lights.sheet.frames[0])
        assertEquals(0, lights.litCount())
        assertTrue(lights.isPlaying)

        host.execute("time 2026-12-12 21:30")
        val evening = lights.litCount()
        // Some, but not all, of the 598 lights are lit in the evening.
        assertTrue(evening in 1..597)
        // In the evening the fourth multiplier of the colour transform is 1; after the noon light
        // change below it is 0.
        assertEquals(1f, lights.colorTransform!![3])

        host.execute("play off")
        assertFalse(lights.isPlaying)
        host.execute("play on")
        assertTrue(lights.isPlaying)

        // A light-only change re-tints but keeps the lights' moment.
        host.context.moment.setLocalTime(12 * 3600000L)
        host.context.dispatchChange(LandscapeContextDelta(light = true))
        // The lit count keeps the evening value because the delta carries only the light flag.
        assertEquals(evening, lights.litCount())
        assertEquals(0f, lights.colorTransform!![3])

        val landscape = host.landscape!!
        landscape.detach()
        assertNull(lights.parent)
        // Detaching the landscape both unparents and disposes the layer.
        assertTrue(lights.isDisposed)
    }

    @Test
    fun putsLightsInsideBody() {
        val host = Host {}
        // Registers a landscape whose setup adds a "body" container before adding the Norvinix
        // part, so the part has a body to put its lights into.
        host.context.landscapeRegistry.register("bodied", LandscapeManifest("Bodied", listOf(LandscapeViewManifest("main", 10f, 10f)))) {
            object : Landscape() {
                override fun doSetup() {
                    view.container.addChild(Container("body"))
                    addPart(NorvinixLandscape(""))
                }
            }
        }
        host.execute("open bodied")
        val body = host.landscape!!.view.container.getChildByName("body") as Container
        assertSame(body, lights(host).parent)
        assertNotEquals(0, body.numChildren)
    }
}
