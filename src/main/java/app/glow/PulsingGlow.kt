/*
 * Pulses a display object's tint in a triangle wave set by a shared host's time and period. Each
 * glow adds a random phase, so glows do not pulse in step. update recomputes the tint only once
 * elapsed has built up to 1 through host.updateStep.
 */
package app.glow

import color.ColorTransformUtil
import random.RandomSource
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import kotlin.math.abs

class PulsingGlow(private val host: PulsingGlowHost, private val displayObject: DisplayObject, private val color: Int) {
    private var glow: DisplayObject? = null
    private var bulb: DisplayObject? = null
    /**
     * NaN marks the first update, which recomputes at once.
     */
    private var elapsed = Float.NaN
    private var phaseOffset = 0f

    init {
        if (displayObject is Container) {
            displayObject.setInteractive(false)
            bulb = displayObject.getChildByNameOrNull("bulb")
            val glow = displayObject.getChildByNameOrNull("glow")
            if (glow != null) {
                ColorTransformUtil.tint(glow.requestColorTransform(), 0xffffff, host.glowIntensity)
                glow.applyColorTransform()
            }
            this.glow = glow
        }
        if (displayObject is Sprite) {
            displayObject.setMode(1)
        }
        ColorTransformUtil.tint(displayObject.requestColorTransform(), color, 0f)
        displayObject.applyColorTransform()
        // A phase in 0..1 shifts this glow along the host's cycle.
        phaseOffset = RandomSource.shared.nextFloat()
    }

    fun setScale(value: Float) {
        displayObject.setScaleX(value)
        displayObject.setScaleY(value)
    }

    fun update() {
        if (elapsed.isNaN() || run {
                elapsed += host.updateStep
                !(elapsed < 1f)
            }) {
            elapsed = 0f
            // triangle wave over the host's period, shifted by this glow's phase
            var f =
                abs((host.time.toDouble() / host.period + phaseOffset.toDouble()) % 1.0 * 2.0 - 1.0).toFloat()
            // At time 0 the pulse is forced to full strength.
            if (host.time == 0L) {
                f = 1f
            }
            // Values below the threshold give no tint; values above it are remapped to
            // 0..maxIntensity. With threshold 0.5 and f 0.75, the tint is half of maxIntensity.
            if (!(f < host.threshold)) {
                f = host.maxIntensity * (f - host.threshold) / (1f - host.threshold)
            } else {
                f = 0f
            }

            ColorTransformUtil.tint(displayObject.requestColorTransform(), color, f)
            displayObject.applyColorTransform()
        }
    }

}
