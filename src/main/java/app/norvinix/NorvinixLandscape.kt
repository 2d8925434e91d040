/*
 * Builds one light layer of window sprites for this landscape part and keeps it in step with the
 * landscape context. doAttach creates the layer, hangs it under the "body" child (or the part's
 * container), then has each grid builder append rectangles to the layer's shared sprite sheet
 * before the sheet is completed and the first update runs. Every builder must therefore run after
 * the sheet is taken from the layer and before sheet.complete(). Context changes go either to a
 * full update of moment, location and tint, or only to a tint refresh; detach removes and disposes
 * the layer.
 */
package app.norvinix

import kotlin.math.ceil
import landscapecontext.LandscapeContextDelta
import landscapecontext.computeDistanceColorTransform
import light.FrameIds
import light.LightLayer
import light.SpriteSheet
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Adds a grid of window-light sprites to the Norvinix landscape and keeps their moment, location and
 * tint in step with the landscape context.
 */
class NorvinixLandscape(path: String) : LandscapePart(path) {
    /**
     * Set only in doAttach; lateinit, so calling doDetach or doPlay before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lights: LightLayer
    /**
     * The layer's own sheet, shared by all grid builders; each builder appends one rectangle per
     * window to it.
     */
    private lateinit var sheet: SpriteSheet

    /**
     * Origin added to the local coordinates of the later grid builders before scaling, e.g. x0 =
     * vectorScale * (296 + 16.35) = vectorScale * 312.35 in addLightsAtX312.
     */
    private val offsetX = 296
    private val offsetY = 58

    /**
     * The same 1200 distance is passed again in applyColorTransforms, so the part's depth and its
     * tint distance agree.
     */
    init {
        setParallaxDistance(1200f)
        setDistance(1200f)
    }

    override fun doAttach() {
        lights = LightLayer(598)
        sheet = lights.sheet
        lights.name = "Norvinix"
        // A missing "body" child gives null and the lights go on the container itself; a "body"
        // child that is not a Container makes the cast throw ClassCastException.
        val body = container.getChildByNameOrNull("body") as Container? ?: container
        body.addChild(lights)

        // Builders run one after another on the same sheet, so this order is also the order in
        // which FrameIds.next() is called for the windows.
        addLightsAtX8()
        addLightsAtX77()
        addLightsAtX131()
        addLightsAtX250()
        addLightsAtX1503()
        addLightsAtX1584()
        addLightsAtX1656()
        addLightsAtX312()
        addLightsAtX358()
        addLightsAtX390()
        addLightsAtX427()
        addLightsAtX468()
        addLightsAtX588()
        addLightsAtX729()
        addLightsAtX769()
        addLightsAtX869()
        addLightsAtX901()
        addLightsAtX961()
        addLightsAtX1043()
        addLightsAtX1107()
        addLightsAtX1203()
        addLightsAtX1255()
        addLightsAtX1299()
        addLightsAtX1340()
        addLightsAtX1399()
        addLightsAtX1429()
        addLightsAtX1462()
        // The sheet is completed only after the last builder, and update follows so the first
        // frame already carries the context's moment, location and tint.
        sheet.complete()
        update()
    }

    override fun doDetach() {
        // Throws IllegalStateException if the layer has no parent, which happens when it was never
        // added in doAttach or was already removed.
        val parent = lights.parent ?: error("Required value was null.")
        parent.removeChild(lights)
        lights.dispose()
    }

    override fun doPlay(isPlay: Boolean) {
        lights.setPlay(isPlay)
    }

    /**
     * Branches are checked in priority order, so a delta with several flags gets one update at
     * most; update already reapplies the tint, which is why the light branch runs only when
     * neither all nor a moment change is set. A null momentModelDelta makes the safe call yield
     * null, which is not true, so control falls through to the light check.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
        } else if (delta.momentModelDelta?.moment == true) {
            update()
        } else if (delta.light) {
            applyColorTransforms()
        }
    }

    /**
     * Tints the landscape by distance and then fills a new transform array for the lights with the
     * "light" variant at the same distance. Note the clip looked up here is "body_mc", not the
     * "body" used when attaching; with no "body_mc" the whole container is tinted and the snow
     * clip is skipped.
     */
    private fun applyColorTransforms() {
        val root = container
        val body = root.getChildByNameOrNull("body_mc")
        // The snow layer is only tinted when the scene has a separate body clip
        if (body != null) {
            val snow = root.getChildByNameOrNull("snow_mc")
            snow?.let { setDistanceColorTransform(it, 1200f, "snow") }
        }
        setDistanceColorTransform(body ?: root, 1200f)
        val colorTransform = ColorTransform.create().toArray()
        context.computeDistanceColorTransform(colorTransform, 1200f, "light")
        lights.setColorTransform(colorTransform)
    }

    /**
     * Moment and location go to the layer first, then the tint is recomputed, so one call brings
     * all three in line with the context.
     */
    private fun update() {
        lights.setMoment(context.moment)
        lights.setLocationInfo(context.location.info)
        applyColorTransforms()
    }

    /**
     * Each grid uses x0, y0 as the top-left of its first window and dx0, dy0 as the window size;
     * gaps are the next window's start minus this window's end, so one step equals the difference
     * of the two starts. Here the column step is 24.25 - 7.75 = 16.5 and the row step 37.8 - 28.25
     * = 9.55 (times vectorScale), giving columns at 7.75, 24.25 and 40.75 and 10 × 3 = 30 windows.
     * Widths and heights are rounded up with ceil; positions are not, and count is raised once per
     * add so it matches the rectangles added.
     */
    private fun addLightsAtX8() {
        val x0 = vectorScale * 7.75f
        val y0 = vectorScale * 28.25f
        val dx0 = vectorScale * 15.15f
        val dy0 = vectorScale * 4.65f
        val columnGap1 = vectorScale * 24.25f - (x0 + dx0)
        val rowGap1 = vectorScale * 37.8f - (y0 + dy0)
        var y = y0
        repeat(10) { row ->
            var x = x0
            repeat(3) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step is 11 + 5 = 16 (x at 77, 93, 109) and row step 64 - 54 = 10, all times
     * vectorScale, for 8 × 3 = 24 windows.
     */
    private fun addLightsAtX77() {
        val x0 = vectorScale * 77f
        val y0 = vectorScale * 54f
        val dx0 = vectorScale * 11f
        val dy0 = vectorScale * 4.65f
        val columnGap1 = vectorScale * 5f
        val rowGap1 = vectorScale * 64f - (y0 + dy0)
        var y = y0
        repeat(8) { row ->
            var x = x0
            repeat(3) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * A single column of 4 windows stepping 98.1 - 90 = 8.1 vectorScale units down; only the rows
     * loop runs here.
     */
    private fun addLightsAtX131() {
        val x0 = vectorScale * 131f
        val y0 = vectorScale * 90f
        val dx0 = vectorScale * 8.8f
        val dy0 = vectorScale * 5.8f
        val columnGap1 = vectorScale * 0f
        val rowGap1 = vectorScale * 98.1f - (y0 + dy0)
        var y = y0
        repeat(4) { row ->
            sheet.count++
            sheet.add(FrameIds.next(), x0, y, ceil(dx0), ceil(dy0))
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 10 + 3.2 = 13.2 gives x at 250, 263.2, 276.4 and 289.6; row step 106.8 - 101 =
     * 5.8; 5 × 4 = 20 windows.
     */
    private fun addLightsAtX250() {
        val x0 = vectorScale * 250f
        val y0 = vectorScale * 101f
        val dx0 = vectorScale * 10f
        val dy0 = vectorScale * 3.35f
        val columnGap1 = vectorScale * 3.2f
        val rowGap1 = vectorScale * 106.8f - (y0 + dy0)
        var y = y0
        repeat(5) { row ->
            var x = x0
            repeat(4) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 1529.05 - 1503 = 26.05 and row step 128.65 - 108 = 20.65 vectorScale units; 6 ×
     * 3 = 18 windows.
     */
    private fun addLightsAtX1503() {
        val x0 = vectorScale * 1503f
        val y0 = vectorScale * 108f
        val dx0 = vectorScale * 18.45f
        val dy0 = vectorScale * 8.35f
        val columnGap1 = vectorScale * 1529.05f - (x0 + dx0)
        val rowGap1 = vectorScale * 128.65f - (y0 + dy0)
        var y = y0
        repeat(6) { row ->
            var x = x0
            repeat(3) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * A top row of two windows, then a block whose first row starts at y0 + rowGap1 + dy0 =
     * vectorScale * 94.45.
     */
    private fun addLightsAtX1584() {
        val x0 = vectorScale * 1583.65f
        val y0 = vectorScale * 76.1f
        val dx0 = vectorScale * 15f
        val dy0 = vectorScale * 6.55f
        // Plain 4 here, while positions and sizes are multiplied by vectorScale.
        val columnGap1 = 4f
        val rowGap1 = vectorScale * 94.45f - (y0 + dy0)
        var x = x0
        repeat(2) {
            sheet.count++
            sheet.add(FrameIds.next(), x, y0, ceil(dx0), ceil(dy0))
            x += dx0 + columnGap1
        }

        // The second block uses wider windows (17) and a row step of 107.65 - 94.45 = 13.2; x is
        // reset to x0 at each row, for 8 × 3 = 24 windows, 26 in this method.
        var y = y0 + (rowGap1 + dy0)
        val dx = vectorScale * 17f
        val columnGap2 = 4f
        val rowGap2 = vectorScale * 107.65f - (y + dy0)
        repeat(8) { row ->
            x = x0
            repeat(3) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx), ceil(dy0))
                x += dx + columnGap2
            }
            y += dy0 + rowGap2
        }
    }

    /**
     * Column step 1673.2 - 1656.3 = 16.9 and row step 135.3 - 119 = 16.3; 3 × 3 = 9 windows.
     */
    private fun addLightsAtX1656() {
        val x0 = vectorScale * 1656.3f
        val y0 = vectorScale * 119f
        val dx0 = vectorScale * 12f
        val dy0 = vectorScale * 6.55f
        val columnGap1 = vectorScale * 1673.2f - (x0 + dx0)
        val rowGap1 = vectorScale * 135.3f - (y0 + dy0)
        var y = y0
        repeat(3) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 31.2 - 16.35 = 14.85 and row step 42.25 - 26.25 = 16, relative to
     * offsetX/offsetY; 4 × 3 = 12 windows.
     */
    private fun addLightsAtX312() {
        val x0 = vectorScale * (offsetX + 16.35f)
        val y0 = vectorScale * (offsetY + 26.25f)
        val dx0 = vectorScale * 10.55f
        val dy0 = vectorScale * 6.45f
        val columnGap1 = vectorScale * (offsetX + 31.2f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 42.25f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Windows come in touching pairs: columnGap1 = (621.7 - 605.2) - 2 × 7.575 = 1.35, added only
     * after every second window, so pairs start at offsetX + 605.2, 621.7 and 638.2. Row step is
     * 62.9 - 53.35 = 9.55; the first block has 3 rows of 6.
     */
    private fun addLightsAtX901() {
        val x0 = vectorScale * (offsetX + 605.2f)
        val y0 = vectorScale * (offsetY + 53.35f)
        val dx0 = vectorScale * 7.575f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = vectorScale * (offsetX + 621.7f) - (x0 + 2 * dx0)
        val rowGap1 = vectorScale * (offsetY + 62.9f) - (y0 + dy0)
        var y = y0
        repeat(3) {
            var x = x0
            repeat(6) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0
                if ((column + 1) % 2 == 0) {
                    x += columnGap1
                }
            }
            y += dy0 + rowGap1
        }

        // Further rows start at a shifted column and become narrower after the third one
        var columns = 4
        // The second loop continues from the y the first block left, offsetY + 53.35 + 3 × 9.55 =
        // offsetY + 82.0, and starts at the second pair.
        var rowStartX = vectorScale * (offsetX + 621.7f)
        repeat(7) { row ->
            var x = rowStartX
            var column = 0
            while (column < columns) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0
                // Pre-increment makes the gap follow the second and fourth windows, keeping the
                // pairing of the first block.
                if ((++column) % 2 == 0) {
                    x += columnGap1
                }
            }
            y += dy0 + rowGap1

            // Runs after the row step, so it overrides it: row 0 sits at offsetY + 82.0 and row 1
            // at 94.85 instead of 91.55; rows then continue 104.4, 113.95, 123.5, 133.05, 142.6.
            if (row == 0) {
                y = vectorScale * (offsetY + 94.85f)
            }

            // Checked after row 2 is drawn, so rows 3 to 6 use the third pair with 2 windows; this
            // loop adds 3 × 4 + 4 × 2 = 20 windows, 38 in all.
            if (row == 2) {
                rowStartX = vectorScale * (offsetX + 638.2f)
                columns = 2
            }
        }
    }

    /**
     * Zero gap makes the 5 windows of a row touch, each step just dx0 = 9.74; row step 77.05 -
     * 69.45 = 7.6; 40 windows.
     */
    private fun addLightsAtX961() {
        val x0 = vectorScale * (offsetX + 665.05f)
        val y0 = vectorScale * (offsetY + 69.45f)
        val dx0 = vectorScale * 9.74f
        val dy0 = vectorScale * 5.58f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 77.05f) - (y0 + dy0)
        var y = y0
        repeat(8) {
            var x = x0
            repeat(5) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 765.5 - 746.8 = 18.7 and row step 40.95 - 29.5 = 11.45; 6 × 3 = 18 windows.
     */
    private fun addLightsAtX1043() {
        val x0 = vectorScale * (offsetX + 746.8f)
        val y0 = vectorScale * (offsetY + 29.5f)
        val dx0 = vectorScale * 13.3f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = vectorScale * (offsetX + 765.5f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 40.95f) - (y0 + dy0)
        var y = y0
        repeat(6) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Five touching windows per row, width 11.96, row step 56.1 - 48.5 = 7.6; 40 windows.
     */
    private fun addLightsAtX1107() {
        val x0 = vectorScale * (offsetX + 811.45f)
        val y0 = vectorScale * (offsetY + 48.5f)
        val dx0 = vectorScale * 11.96f
        val dy0 = vectorScale * 5.58f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 56.1f) - (y0 + dy0)
        var y = y0
        repeat(8) {
            var x = x0
            repeat(5) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Five touching windows per row, row step 56.7 - 50.15 = 6.55; 40 windows.
     */
    private fun addLightsAtX1203() {
        val x0 = vectorScale * (offsetX + 906.95f)
        val y0 = vectorScale * (offsetY + 50.15f)
        val dx0 = vectorScale * 8.76f
        val dy0 = vectorScale * 3.15f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 56.7f) - (y0 + dy0)
        var y = y0
        repeat(8) {
            var x = x0
            repeat(5) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Same size and rows as addLightsAtX1299, 43.55 units further left; row step 27.8 - 16.45 =
     * 11.35; 6 × 4 = 24 windows.
     */
    private fun addLightsAtX1255() {
        val x0 = vectorScale * (offsetX + 959.25f)
        val y0 = vectorScale * (offsetY + 16.45f)
        val dx0 = vectorScale * 8.6375f
        val dy0 = vectorScale * 5.45f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 27.8f) - (y0 + dy0)
        var y = y0
        repeat(6) {
            var x = x0
            repeat(4) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Four touching windows per row starting at offsetX + 1002.8; 24 windows.
     */
    private fun addLightsAtX1299() {
        val x0 = vectorScale * (offsetX + 1002.8f)
        val y0 = vectorScale * (offsetY + 16.45f)
        val dx0 = vectorScale * 8.6375f
        val dy0 = vectorScale * 5.45f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 27.8f) - (y0 + dy0)
        var y = y0
        repeat(6) {
            var x = x0
            repeat(4) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 1058.55 - 1043.7 = 14.85 and row step 73.7 - 57.7 = 16; 12 windows.
     */
    private fun addLightsAtX1340() {
        val x0 = vectorScale * (offsetX + 1043.7f)
        val y0 = vectorScale * (offsetY + 57.7f)
        val dx0 = vectorScale * 10.55f
        val dy0 = vectorScale * 6.45f
        val columnGap1 = vectorScale * (offsetX + 1058.55f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 73.7f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 1111.85 - 1102.55 = 9.3 and row step 43.15 - 29.75 = 13.4; 18 windows.
     */
    private fun addLightsAtX1399() {
        val x0 = vectorScale * (offsetX + 1102.55f)
        val y0 = vectorScale * (offsetY + 29.75f)
        val dx0 = vectorScale * 6.65f
        val dy0 = vectorScale * 5.4f
        val columnGap1 = vectorScale * (offsetX + 1111.85f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 43.15f) - (y0 + dy0)
        var y = y0
        repeat(6) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Two touching windows per row, row step 64.5 - 55.55 = 8.95; 8 windows.
     */
    private fun addLightsAtX1429() {
        val x0 = vectorScale * (offsetX + 1133.2f)
        val y0 = vectorScale * (offsetY + 55.55f)
        val dx0 = vectorScale * 9.95f
        val dy0 = vectorScale * 4.3f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 64.5f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(2) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Three touching windows per row, row step 61.8 - 52.25 = 9.55; 12 windows.
     */
    private fun addLightsAtX358() {
        val x0 = vectorScale * (offsetX + 62f)
        val y0 = vectorScale * (offsetY + 52.25f)
        val dx0 = vectorScale * 8.766666f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 61.8f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 1178.25 - 1166.35 = 11.9 and row step 40.9 - 29.45 = 11.45; 5 × 3 = 15 windows.
     */
    private fun addLightsAtX1462() {
        val x0 = vectorScale * (offsetX + 1166.35f)
        val y0 = vectorScale * (offsetY + 29.45f)
        val dx0 = vectorScale * 8.45f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = vectorScale * (offsetX + 1178.25f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 40.9f) - (y0 + dy0)
        var y = y0
        repeat(5) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Two touching windows per row, row step 71.55 - 64.3 = 7.25; 8 windows.
     */
    private fun addLightsAtX390() {
        val x0 = vectorScale * (offsetX + 94.25f)
        val y0 = vectorScale * (offsetY + 64.3f)
        val dx0 = vectorScale * 7.4f
        val dy0 = vectorScale * 3.95f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 71.55f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(2) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Column step 143.75 - 131.4 = 12.35 and row step 29.6 - 15.25 = 14.35; 18 windows.
     */
    private fun addLightsAtX427() {
        val x0 = vectorScale * (offsetX + 131.4f)
        val y0 = vectorScale * (offsetY + 15.25f)
        val dx0 = vectorScale * 8.75f
        val dy0 = vectorScale * 5.8f
        val columnGap1 = vectorScale * (offsetX + 143.75f) - (x0 + dx0)
        val rowGap1 = vectorScale * (offsetY + 29.6f) - (y0 + dy0)
        var y = y0
        repeat(6) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Three touching windows per row, row step 52.4 - 42.85 = 9.55; 15 windows.
     */
    private fun addLightsAtX468() {
        val x0 = vectorScale * (offsetX + 171.9f)
        val y0 = vectorScale * (offsetY + 42.85f)
        val dx0 = vectorScale * 8.783334f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 52.4f) - (y0 + dy0)
        var y = y0
        repeat(5) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * The largest grid, 16 rows of 5 touching windows with a row step of 34.15 - 28.15 = 6; 80
     * windows.
     */
    private fun addLightsAtX588() {
        val x0 = vectorScale * (offsetX + 292.35f)
        val y0 = vectorScale * (offsetY + 28.15f)
        val dx0 = vectorScale * 7.25f
        val dy0 = vectorScale * 3.3f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 34.15f) - (y0 + dy0)
        var y = y0
        repeat(16) {
            var x = x0
            repeat(5) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Three touching windows per row, row step 37.6 - 28.5 = 9.1; 7 × 3 = 21 windows.
     */
    private fun addLightsAtX729() {
        val x0 = vectorScale * (offsetX + 432.9f)
        val y0 = vectorScale * (offsetY + 28.5f)
        val dx0 = vectorScale * 8.766666f
        val dy0 = vectorScale * 4.6f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 37.6f) - (y0 + dy0)
        var y = y0
        repeat(7) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Three touching windows per row, row step 53.15 - 45.55 = 7.6; 12 windows.
     */
    private fun addLightsAtX769() {
        val x0 = vectorScale * (offsetX + 472.95f)
        val y0 = vectorScale * (offsetY + 45.55f)
        val dx0 = vectorScale * 8.316667f
        val dy0 = vectorScale * 5.58f
        val columnGap1 = 0f
        val rowGap1 = vectorScale * (offsetY + 53.15f) - (y0 + dy0)
        var y = y0
        repeat(4) {
            var x = x0
            repeat(3) {
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0 + columnGap1
            }
            y += dy0 + rowGap1
        }
    }

    /**
     * Four windows per row as two touching pairs: columnGap1 = (589.15 - 572.65) - 2 × 7.575 =
     * 1.35, added only after column index 1; row step 58.4 - 48.9 = 9.5; 12 windows.
     */
    private fun addLightsAtX869() {
        val x0 = vectorScale * (offsetX + 572.65f)
        val y0 = vectorScale * (offsetY + 48.9f)
        val dx0 = vectorScale * 7.575f
        val dy0 = vectorScale * 4.55f
        val columnGap1 = vectorScale * (offsetX + 589.15f) - (x0 + 2 * dx0)
        val rowGap1 = vectorScale * (offsetY + 58.4f) - (y0 + dy0)
        var y = y0
        repeat(3) {
            var x = x0
            repeat(4) { column ->
                sheet.count++
                sheet.add(FrameIds.next(), x, y, ceil(dx0), ceil(dy0))
                x += dx0
                if (column == 1) {
                    x += columnGap1
                }
            }
            y += dy0 + rowGap1
        }
    }

    companion object
}
