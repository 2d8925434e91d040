/*
 * Lets the user set a photo landscape's horizon level by dragging a bubble sprite over a
 * translucent line that runs from the level down. When the page starts, TitledPage calls onHide,
 * which waits for any open and photo-load tasks before enterEditing freezes the renderer, adds the
 * line, label and bubble to the root, and picks a starting level. Motion events on the bubble turn
 * a touch y into a level through setLevel, which clamps it, redraws via onRefresh and posts a
 * manifest update. When the page stops, onShow restores the saved renderer state and removes the
 * overlays.
 */
package app.page

import app.YoStage
import i18n.translate
import photo.PhotoLandscapeRenderer
import photo.PhotoLandscapeView
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import util.Clock
import util.Log
import widget.TextLabel
import yo.lib.mp.model.landscape.LandscapeTransform

class HorizonLevelPage : TitledPage(translate("Horizon Level")) {
    /**
     * Set by enterEditing; onShow and onRefresh do nothing until it is true.
     */
    private var active = false
    private var minLevel = 0
    /**
     * Replaced by the view's landscape height in enterEditing, and setLevel clamps into
     * minLevel..maxLevel.
     */
    private var maxLevel = 100
    private var touchPoint: Point? = null
    /**
     * Last pressed pointer position in global coordinates, or null when not dragging; onRefresh
     * puts the bubble at its x, or centers it when null.
     */
    private var dragPoint: Point? = null
    /**
     * Renderer context flag and view playing flag, saved by enterEditing and restored by onShow.
     */
    private var savedContextFlag = false
    private var savedDisplayFlag = false
    /**
     * Scratch point shared by setLevelFromPoint and onRefresh, so neither allocates a point for
     * the conversion.
     */
    private val tmpPoint = Point()
    private lateinit var thumb: Sprite
    /**
     * Current level in view-container local y units; it stays 0 until the first setLevel.
     */
    private var level = 0
    private val line by lazy { Quad() }

    private val label: TextLabel by lazy { TextLabel().apply {
        name = "message-label"
        setup();
        getTextField().setText(translate("Set horizon level"))
    }}

    /**
     * Down and up events are marked consumed before handling; type 3 ends the drag the same way as
     * up.
     */
    private val motionListener = object : EventListener<RsMotionEvent?> {
        override fun onEvent(value: RsMotionEvent?) {
            val e = value as RsMotionEvent
            if (e.getType() == 3) {
                finishDrag(e)
            }
            else if (e.isDown()) {
                e.consumed = true
                beginDrag(e)
            }
            else if (e.isMove()) {
                moveDrag(e)
            }
            else if (e.isUp()){
                e.consumed = true
                endDrag(e)
            }
        }

    }

    /**
     * Samples evenly spaced columns (step = width / 10) and scans each one upward from the bottom
     * row for a 0xFF byte. A hit becomes resultY and raises minY, so later columns search only
     * rows below it, and the lowest hit wins. For example, on a 1000x500 mask column 0 hits at row
     * 300, then column 100 scans rows 499..301 and hits at 350, giving 350. Returns -1 when there
     * is no PhotoLandscapeView, no mask, no pixels or no hit.
     */
    private fun detectHorizonLevel(): Int {
        val view = landscapeRenderer.getView()
        if (view !is PhotoLandscapeView) {
            return -1
        }
        val mask = view.getMask() ?: return -1
        val maskData = mask.getPixels() ?: return -1
        val maskWidth = mask.getWidth()
        val maskHeight = mask.getHeight()

        Log.debug("glDetectHorizonLevel(), mask=${view.getMask()}, view=$view, width=${maskWidth}, height=${maskHeight}")

        var resultY = -1;
        // each column is scanned from the bottom up to, but not including, this row
        var minY = 0

        var y = -1;
        var count = 0
        val xCount = 10
        val step = maskWidth / xCount;
        var x = 0
        while (x < maskWidth) {
            y = maskHeight - 1
            while (y > minY) {
                count++
                val pixel = maskData[y * maskWidth + x]
                if (pixel == 0xFf.toByte()) {
                    minY = y
                    resultY = y
                    Log.debug("result, y=${resultY}")
                    break
                } else if (resultY != 0 && resultY == y) {
                    // we reached the previous resultY
                    Log.debug("break because of y match, y=${y}")
                    break
                }
                y--
            }
            x += step
            Log.debug("x=${x}")
        }
        Log.debug("interations count=${count}")
        // This check runs only after the scan has finished, and it throws if more than 50,000
        // pixels were visited.
        if (count > 50_000) {
            throw IllegalStateException("Too many iterations > 50000")
        }
        return resultY
    }

    private fun enterEditing() {
        active = true

        // Freezes the renderer while editing; the context and playing flags are saved first so
        // onShow can put them back.
        landscapeRenderer.getSky().getModel().getMask().setEnabled(false)
        savedContextFlag = landscapeRenderer.getContext().isEnabled()
        landscapeRenderer.getContext().setEnabled(false)
        val view = landscapeRenderer.getView()
        savedDisplayFlag = view.isPlaying()
        view.setPlaying(false)

        root.setEditMode(true, 2)
        val stage = this.stage
        // The overlays go just above the stage background in the root's child order: the line
        // first, then the label, then the bubble.
        val i = root.getChildren().indexOf(stage)

        line.setColor(0x73d569)
        line.setAlpha(0.5f);
        root.addChildAt(line, i + 1)

        val imageAtlas = YoStage.getInstance().getAtlas()
        thumb = imageAtlas.createSprite("horizon_bubble")
        thumb.setPivotX(thumb.getTexture().getFrame().getWidth() / 2f)
        thumb.setPivotY(thumb.getTexture().getFrame().getHeight() / 2f)
        thumb.setInteractive(true)
        thumb.onMotion.add(motionListener)

        root.addChildAt(label, i + 2) // add above the line
        root.addChildAt(thumb, i + 3) // add above the line

        this.landscapeController.setInteractive(false)
        minLevel = 0
        maxLevel = view.getLandscapeHeight()
        // The manifest level is multiplied by the vector scale to get view units; -1, none, stays.
        val manifestLevel = view.getLandscape().getManifest().getHorizonLevel()
        var level = if (manifestLevel == -1) -1 else (manifestLevel * view.getVectorScale()).toInt()
        Log.debug("view.manifest.level=${level}")
        // The starting level falls back from the manifest value to mask detection, then to 80% of
        // maxLevel, e.g. 400 for a height of 500.
        if (level == -1) {
            level = detectHorizonLevel()
            Log.debug("detected level=${level}")
        }
        setLevel(if (level == -1) (maxLevel * 0.8f).toInt() else level)
        Clock.threadController().post {
            host.getTimer().start()
        }
    }

    private fun beginDrag(e: RsMotionEvent) {
        val point = Point(e.getX(), e.getY())
        touchPoint = point
        // A down without a press records only touchPoint and leaves the level unchanged.
        if (e.isPressed()) {
            // drag only on press
            dragPoint = point
            setLevelFromPoint(point)
        }
    }

    /**
     * Clearing dragPoint before refresh makes onRefresh center the bubble again, and the label
     * hidden during the drag reappears.
     */
    private fun endDrag(e: RsMotionEvent) {
        dragPoint = null
        this.label.setVisible(true)
        refresh()
        Clock.threadController().post {
            host.getTimer().start()
        }
    }

    private fun finishDrag(e: RsMotionEvent) {
        endDrag(e)
    }

    private fun moveDrag(e: RsMotionEvent) {
        if (e.isPressed()) {
            // drag is allowed only while pressed
            val point = Point(e.getX(), e.getY())
            dragPoint = point
            setLevelFromPoint(point)
        }
    }

    /**
     * Converts the global pointer into the view container's local space, whose y is the level
     * unit, so the line follows the finger.
     */
    private fun setLevelFromPoint(point: Point) {
        val pt = tmpPoint
        pt.set(point)
        viewContainer.globalToLocal(pt, pt)
        setLevel(pt.y.toInt())
        this.label.setVisible(false)
    }

    private val viewContainer: Container
        get() = landscapeRenderer.getScene().getContainer()

    /**
     * Clamps to minLevel..maxLevel and redraws, then stores the level in manifest units by
     * dividing by the vector scale, which undoes the multiplication in enterEditing: level 400
     * with scale 2 stores 200. The write is posted to the thread controller, done inside
     * modifySealed, flagged in the info delta and applied.
     */
    fun setLevel(value: Int) {
        if (level == value) {
            return
        }
        level = value
        if (level < minLevel) {
            level = minLevel
        }
        if (level > maxLevel) {
            level = maxLevel
        }
        refresh()
        val scale = landscapeRenderer.getView().getVectorScale()
        // convert modelLevel to global level value
        val globalLevel = level / scale

        // save value to view manifest
        val info = landscapeRenderer.getLandscapeModel().getMainInfo()
        val manifest = info.getManifest()
        Clock.threadController().post {
            manifest.modifySealed {
                manifest.getDefaultView().setHorizonLevel(globalLevel.toInt())
            }
            info.requestDelta().setManifest(true)
            info.apply()
        }
    }

    /**
     * Runs when the page stops, through TitledPage.onStop. It undoes what enterEditing set up and
     * detaches the motion listener before removing the bubble.
     */
    override fun onShow() {
        root.getHud().setVisible(true)
        if (active) {
            landscapeRenderer.getSky().getModel().getMask().setEnabled(true)
            landscapeRenderer.getContext().setEnabled(savedContextFlag)
            val view = landscapeRenderer.getView()
            view.setPlaying(savedDisplayFlag)
            root.setEditMode(false)
            this.landscapeController.setInteractive(true)
            root.removeChild(line)
            thumb.onMotion.remove(motionListener)
            root.removeChild(thumb)
            root.removeChild(label)
        }
    }

    /**
     * Runs when the page starts, through TitledPage.onStart. Editing begins at once when no open
     * task is running; otherwise it waits for the open task, then for the photo view's load task
     * if there is one, and each callback does nothing if the page has stopped meanwhile.
     */
    override fun onHide() {
        root.getHud().setVisible(false)
        val openTask = host.getApp().getOpenTask()
        if (openTask == null) {
            enterEditing()
            return
        }
        Log.debug("openTask.isRunning=${openTask.isRunning}, isFinished=${openTask.isFinished}")
        if (!openTask.isRunning) {
            enterEditing()
            return
        }

        openTask.onFinishSignal.addOnce {
            Log.debug("openTask.onFinishSignal()")
            if (!isRunning) {
                Log.debug("skipped because the page is not running")
                return@addOnce
            }
            var landscape = landscapeRenderer
            if (landscape !is PhotoLandscapeRenderer){
                enterEditing()
                return@addOnce
            }
            val currentView = landscape.getContent().getView()
            val view = currentView as? PhotoLandscapeView
            if (view == null) {
                enterEditing()
                return@addOnce
            }
            val photoLoadTask = view.getPhotoLoadTask()
            if (photoLoadTask == null) {
                enterEditing()
                return@addOnce
            }
            if (!photoLoadTask.isRunning) {
                // A non-null load task must still be running at this point; if it is not, this
                // throws IllegalStateException.
                throw IllegalStateException("photoLoadTask is not running, but not null")
            }
            photoLoadTask.onFinishSignal.addOnce {
                if (!isRunning) {
                    Log.debug("skipped because the page is not running 2")
                    return@addOnce
                }
                enterEditing()
            }
        }
    }

    override fun onRefresh() {
        if (!active) return

        val pt = tmpPoint
        pt.x = 0f
        pt.y = 0f
        thumb.globalToLocal(pt, pt)
        val originX = pt.x
        // The hit area starts at the global left edge, expressed in bubble-local x, and is as wide
        // as the root, so a press anywhere along the bubble's row reaches it.
        val hit = Rectangle(originX, 0f, root.getWidth(), thumb.getHeight())
        thumb.setHitRect(hit)
        val t = LandscapeTransform()
        // Fits the whole landscape into the root with no pan: a 1000x800 root and a 2000x1000
        // landscape give min(0.5, 0.8) = 0.5.
        t.scale = Math.min(root.getWidth() / landscapeRenderer.getView().getLandscapeWidth(), root.getHeight() / landscapeRenderer.getView().getLandscapeHeight())
        t.getPan().x = (0).toFloat()
        t.getPan().y = (0).toFloat()
        landscapeRenderer.getView().setTransform(t)

        val p = Point()
        val dragPoint = this.dragPoint
        if (dragPoint != null) {
            p.set(dragPoint)
            root.globalToLocal(p, p)
            thumb.setX(p.x)
        } else {
            thumb.setX(root.getWidth() / 2f)
        }

        p.x = 0f
        p.y = level.toFloat()
        // The level is a view-container y, and converting it to global gives the screen row for
        // both the line and the bubble.
        viewContainer.localToGlobal(p, p)

        line.setX(0f)
        line.setY(p.y)
        // The line covers the area from the level row down to the bottom of the landscape
        // controller.
        line.setSize(root.getWidth(), landscapeController.getHeight() - p.y)
        thumb.setY(p.y)

        label.validate()
        label.setX(root.getWidth() / 2 - label.getWidth() / 2)
        label.setY(p.y - thumb.getHeight() / 2 - label.getHeight())
        // Keeps the bottom of the label above the bottom bar, less the root padding.
        val tlhHeight = root.getBottomBar().getY() - root.padding
        if (label.getY() + label.getHeight() > tlhHeight) {
            label.setY(tlhHeight - label.getHeight())
        }
    }
}
