/*
 * Drives the landscape library's loaders and effects through a Host and prints what they produce.
 * It opens a registered example landscape, downloads a sprite tree zip and a missing one, and
 * loads a Spine object. It then attaches and toggles a preloading display object, updates a
 * pulsing glow on the clock, and draws a wave sheet while counting GL draws. Each task is started
 * and then polled frame by frame through runUntilFinished, so the Host's clock and renderer
 * advance while it runs. The sprite tree downloaded first supplies the wave sheet's texture later,
 * so the sections in main depend on that order.
 */
package app

import app.glow.PulsingGlow
import app.glow.PulsingGlowHost
import app.wave.WaveSheet
import gl.GlState
import java.io.File
import rs.lib.mp.file.FileSystemConfig
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.Task
import util.Clock
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeSpineLoadTask
import yo.lib.mp.gl.landscape.core.PreloadingDisplayObject
import yo.lib.mp.gl.landscape.core.SpriteTreeDownloadTask
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/** A preloading display object that shows the sprite tree's container while it is wanted. */
class ExampleTreeObject(filePath: String) : PreloadingDisplayObject(filePath, "", "tree") {
    /**
     * Each assignment, even of the same value, stores it and then calls updateActive, so the base
     * class can react straight away to what shouldLoad now returns; main reads shown right after
     * each change.
     */
    var wanted = true
        set(value) {
            field = value
            updateActive()
        }

    val shown: DisplayContainer?
        get() = displayObject

    override fun shouldLoad(): Boolean = wanted

    override fun createDisplayObject(spriteTree: SpriteTree): DisplayContainer = spriteTree.createContainer()

    override fun onDisplayObjectReady() {}

    override fun clearDisplayObject() {}
}

/** A glow host on the clock: a 2 s pulse, recomputed every second update. */
class ExampleGlowHost : PulsingGlowHost {
    override val time: Long
        get() = Clock.now()
    /**
     * With a 2000 ms period and an updateStep of 0.5, each update() moves halfway to the next
     * recompute, so the glow is recomputed on every second update. A wave value below the 0.5
     * threshold turns the glow off.
     */
    override val period = 2000f
    override val updateStep = 0.5f
    override val threshold = 0.5f
    override val maxIntensity = 1f
    override val glowIntensity = 0.3f
}

/** Runs frames until the task has ended, or a thousand frames. */
fun Host.runUntilFinished(task: Task) {
    var frames = 0
    // frames++ compares the old count, so at most 1000 waits of 16 ms (16 s of clock) run. The
    // loop stops early once the task finishes; on timeout it returns without a word and leaves the
    // task unfinished.
    while (!task.isFinished && frames++ < 1000) waitMs(16)
}

/** Opens the example landscape, whose zips lie in the landscape server's "example" folder. */
fun openExample(host: Host): Landscape {
    // Sets the server folder only when nothing set it already, so a -Dlandscape.server value
    // applied in Host's init wins over the shipped folder.
    if (FileSystemConfig.remoteDirPath == null) {
        FileSystemConfig.remoteDirPath = File("src/main/resources/landscapes").toURI().toString()
    }
    // The factory registered under "example" makes a bare Landscape. Host.openLandscape runs
    // frames until the open task stops, so landscape is set on return unless opening failed, and
    // then the !! throws.
    host.context.landscapeRegistry.register("example", LandscapeManifest("Example", listOf(LandscapeViewManifest("main", 800f, 400f)))) {
        Landscape()
    }
    host.execute("open example")
    return host.landscape!!
}

/**
 * The example: does the part of the callers of the landscape's zip loads, preloading display
 * objects, pulsing glows and wave sheets, and prints what they computed. The landscape server is
 * the folder that -Dlandscape.server names (a file: URL), by default the shipped example zips.
 */
fun main() {
    val host = Host()
    val landscape = openExample(host)
    // trimEnd avoids a double slash: "file:/x/landscapes/" becomes "file:/x/landscapes/example".
    val server = FileSystemConfig.remoteDirPath!!.trimEnd('/') + "/example"

    println("== sprite tree download")
    val tree = SpriteTreeDownloadTask(landscape, "tree", 0, server, "example")
    tree.start()
    host.runUntilFinished(tree)
    val spriteTree = tree.spriteTree
    println("success=" + tree.isSuccess + " texture=" + spriteTree?.texture?.width + "x" + spriteTree?.texture?.height + " frames=" + spriteTree?.frames)
    val missing = SpriteTreeDownloadTask(landscape, "missing", 0, server, "example")
    missing.start()
    host.runUntilFinished(missing)
    println("missing zip: error=" + missing.error)
    // The retry is polled like the first run, and its error is printed again to set beside the
    // first one.
    missing.retry(true)
    host.runUntilFinished(missing)
    println("after retry: error=" + missing.error)

    println("== spine load")
    val spine = LandscapeSpineLoadTask(landscape, "lamp", arrayOf("lamp.skel"), "spine", 0)
    spine.start()
    host.runUntilFinished(spine)
    println("obj=" + spine.obj?.describe() + " clips=" + spine.obj?.skeletons?.map { it.clips.keys })

    println("== preloading display object")
    val treeObject = ExampleTreeObject(File(FileSystemConfig.localDirPath, "example/tree_0/tree").path)
    landscape.addPart(treeObject)
    treeObject.attach()
    // 32 ms runs two 16 ms frames and then a zero-length one before shown is read.
    host.waitMs(32)
    println("attached: shown=" + (treeObject.shown?.children?.map { it.name }))
    treeObject.wanted = false
    println("not wanted: shown=" + treeObject.shown)
    treeObject.wanted = true
    println("wanted again: shown=" + (treeObject.shown?.children?.map { it.name }))
    treeObject.detach()
    println("detached: shown=" + treeObject.shown)

    println("== pulsing glow")
    val lamp = Container("lamp")
    lamp.addChild(Container("glow"))
    val glow = PulsingGlow(ExampleGlowHost(), lamp, 0xff8800)
    repeat(6) {
        glow.update()
        // Clock.now() % 2000 is the phase within the 2 s period. Six updates 250 ms apart span 1.5
        // s of it. The !! throws if update left no color transform.
        println("t=" + Clock.now() % 2000 + " tint=" + lamp.colorTransform!!.joinToString(","))
        host.waitMs(250)
    }
    println("glow child tint=" + lamp.getChildByName("glow").colorTransform!!.joinToString(","))

    println("== wave sheet")
    // The !! throws if the first download failed, because the wave sheet takes that tree's
    // texture.
    val waves = WaveSheet(spriteTree!!.texture)
    waves.setWidth(200f)
    waves.setWaveMinY(0f)
    waves.setNearDistance(100f)
    waves.setFarDistance(100f)
    waves.setDensity(0.001f)
    host.stage.addChild(waves)
    host.waitMs(32)
    // Two triangles make a quad, so lastTriangles / 2 counts the quads of the last draw.
    println("drawn: quads=" + GlState.lastTriangles / 2 + " draws=" + GlState.drawCount + " shader=" + waves.shader?.path)
    waves.setVisible(false)
    // The base is taken after hiding. The first difference counts the draws made while hidden; the
    // later print reuses the same base, so it covers both the hidden and the shown frames.
    val draws = GlState.drawCount
    host.waitMs(32)
    println("hidden: new draws=" + (GlState.drawCount - draws))
    waves.setVisible(true)
    host.waitMs(32)
    println("shown: new draws=" + (GlState.drawCount - draws) + " quads=" + GlState.lastTriangles / 2)
}
