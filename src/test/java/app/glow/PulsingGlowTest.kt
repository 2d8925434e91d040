/*
 * Checks how PulsingGlow sets colour transforms from a PulsingGlowHost. Construction tints the
 * glow child by glowIntensity and leaves the lamp at identity. update then tints the lamp toward
 * the glow's colour by maxIntensity. The threshold decides whether the glow lights, and the update
 * step decides when it recomputes.
 */
package app.glow

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import rs.lib.mp.pixi.Container

class PulsingGlowTest {
    /**
     * Time and threshold vary per test; the other values are fixed so the expected transforms can
     * be worked out.
     */
    private class TestHost(override var time: Long, override val threshold: Float) : PulsingGlowHost {
        override val period = 1000f
        override val updateStep = 0.5f
        override val maxIntensity = 0.5f
        override val glowIntensity = 0.2f
    }

    @Test
    fun tintsTowardItsColourOnThePulse() {
        val host = TestHost(0, 0.5f)
        val lamp = Container("lamp").apply { addChild(Container("glow")) }
        val glow = PulsingGlow(host, lamp, 0xff0000)
        // With glowIntensity 0.2 each colour multiplier is 1 - 0.2 = 0.8 and each offset is 0.2 ×
        // 255 = 51.
        assertArrayEquals(floatArrayOf(0.8f, 0.8f, 0.8f, 1f, 51f, 51f, 51f, 0f), lamp.getChildByName("glow").colorTransform, 1e-4f)
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f), lamp.colorTransform, 0f)
        // With no time yet the pulse is at its peak: full maxIntensity.
        glow.update()
        // maxIntensity 0.5 halves the multipliers; for colour 0xff0000 only red gets the offset
        // 0.5 × 255 = 127.5.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5f, 1f, 127.5f, 0f, 0f, 0f), lamp.colorTransform, 1e-4f)
    }

    @Test
    fun belowThresholdItIsOffAndRecomputesOnlyOnItsStep() {
        val host = TestHost(0, 0f)
        val lamp = Container("lamp")
        val glow = PulsingGlow(host, lamp, 0x00ff00)
        glow.update()
        val peak = lamp.colorTransform!!.copyOf()
        host.time = 1
        glow.update()
        // One millisecond later the transform is unchanged, so update does not recompute between
        // steps.
        assertArrayEquals(peak, lamp.colorTransform, 0f)

        // A threshold above 1 keeps the glow off, and the lamp keeps the identity transform at any
        // time.
        val off = TestHost(0, 1.01f)
        val dark = Container("dark")
        val offGlow = PulsingGlow(off, dark, 0x00ff00)
        off.time = 123
        offGlow.update()
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f), dark.colorTransform, 0f)
    }
}
