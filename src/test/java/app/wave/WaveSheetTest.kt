/*
 * Checks that a wave sheet draws its quad mesh through GlState, where each Mesh.draw adds one to
 * drawCount and stores indices / 3 as lastTriangles. Hiding or disabling the sheet must stop
 * draws, and turning it back on draws again.
 */
package app.wave

import app.Host
import gl.GlState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.Texture

class WaveSheetTest {
    @Test
    fun buildsQuadsOnTheWorkerAndDrawsOnlyWhenShownAndEnabled() {
        val host = Host {}
        val waves = WaveSheet(Texture(80, 16))
        waves.setWidth(200f)
        waves.setNearDistance(100f)
        waves.setFarDistance(100f)
        waves.setDensity(0.001f)
        host.stage.addChild(waves)
        // Waits long enough for frames to run before anything in GlState is read.
        host.waitMs(32)
        // 200 wide, 100 deep, at 0.001 a unit: 20 quads, 40 triangles.
        assertEquals(40, GlState.lastTriangles)
        assertEquals("shaders/wave_sheet.glsl", waves.shader!!.path)
        assertNotNull(waves.shader!!.uniforms["uTime"])

        waves.setVisible(false)
        var draws = GlState.drawCount
        host.waitMs(32)
        assertEquals(draws, GlState.drawCount)
        waves.setVisible(true)
        host.waitMs(16)
        assertTrue(GlState.drawCount > draws)

        waves.setEnabled(false)
        draws = GlState.drawCount
        host.waitMs(32)
        assertEquals(draws, GlState.drawCount)
        waves.setDensity(0.002f)
        waves.setEnabled(true)
        host.waitMs(16)
        // The density was doubled while the sheet was disabled: 200 × 100 × 0.002 = 40 quads, so
        // 80 triangles once it is enabled again.
        assertEquals(80, GlState.lastTriangles)
    }
}
