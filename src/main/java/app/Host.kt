package app

import app.norvinix.NorvinixLandscape
import app.spine.script.VillageLandscape2
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import rs.lib.mp.file.FileSystemConfig
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import util.Clock
import vc.DistanceColors
import vc.LandscapeRegistry
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeClassLoadTask
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.Weather

const val VILLAGE_ID = "com.yowindow.village"
const val NORVINIX_ID = "norvinix"

/** The landscapes that the app holds. */
fun createLandscapeRegistry(): LandscapeRegistry {
    val registry = LandscapeRegistry()
    registry.register(VILLAGE_ID, LandscapeManifest("Village", listOf(LandscapeViewManifest("main", 1000f, 600f)))) {
        VillageLandscape2()
    }
    registry.register(NORVINIX_ID, LandscapeManifest("Norvinix", listOf(LandscapeViewManifest("main", 1800f, 400f)))) {
        Landscape().apply { addPart(NorvinixLandscape("")) }
    }
    return registry
}

/**
 * The host: the renderer, the stage, the landscape context and the frame loop, driven by typed
 * lines (see execute) as the user's touch screen and eyes.
 */
class Host(private val out: (String) -> Unit = ::println) {
    val renderer = Renderer(1280f, 720f)
    val stage = YoStage(renderer)
    val context = DistanceColors(createLandscapeRegistry(), renderer, Location(LocationInfo("Home", 0f)))
    var landscape: Landscape? = null
        private set
    private var play = true

    init {
        System.getProperty("landscape.server")?.let { FileSystemConfig.remoteDirPath = it }
    }

    /** Runs one typed line; returns false on quit. */
    fun execute(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "" -> {}
            "open" -> open(arg)
            "wait" -> waitMs(arg.toLong())
            "tap" -> tap(arg)
            "show" -> show(stage, "")
            "time" -> setTime(arg)
            "play" -> setPlay(arg == "on")
            "weather" -> {
                context.setWeather(Weather.of(arg))
                out("weather $arg")
            }
            "quit" -> return false
            else -> out("unknown command: $line")
        }
        return true
    }

    /** Runs frames of 16 ms until ms have passed; the clock follows them. */
    fun waitMs(ms: Long) {
        var left = ms
        while (left > 0) {
            val frame = minOf(16L, left)
            Clock.advance(frame)
            renderer.frame(frame)
            left -= frame
        }
        renderer.frame(0)
    }

    private fun open(id: String) {
        landscape?.let {
            stage.removeChild(it.view.container)
            it.dispose()
        }
        landscape = null
        val task = LandscapeClassLoadTask(context, id)
        task.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!task.isSuccess) {
                    out("open failed: " + task.error)
                    return
                }
                val landscape = task.landscape
                this@Host.landscape = landscape
                stage.addChild(landscape.view.container)
                landscape.attach()
                landscape.view.setPlaying(play)
                out("opened " + landscape.info.id + " \"" + landscape.info.manifest.name + "\"")
            }
        }
        task.start()
        var frames = 0
        while (task.isRunning && frames++ < 1000) renderer.frame(0)
    }

    /** Taps the named object; a path "a/b" names b inside a. */
    private fun tap(name: String) {
        var target: DisplayObject? = stage
        for (part in name.split("/")) target = (target as? DisplayObjectContainer)?.findByName(part)
        if (target == null) {
            out("nothing named $name")
            return
        }
        target.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN))
        target.onMotion.dispatch(RsMotionEvent(RsMotionEvent.UP))
        renderer.frame(0)
        out("tapped $name")
    }

    private fun setTime(arg: String) {
        if (arg == "live") {
            context.setLive()
        } else {
            val local = LocalDateTime.parse(arg, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            context.setLocalTime(local.toInstant(ZoneOffset.UTC).toEpochMilli())
        }
        renderer.frame(0)
        out("time " + arg)
    }

    private fun setPlay(value: Boolean) {
        play = value
        landscape?.view?.setPlaying(value)
        out("play " + if (value) "on" else "off")
    }

    private fun show(o: DisplayObject, indent: String) {
        out(indent + o.describe())
        if (o is DisplayObjectContainer) o.children.forEach { show(it, "$indent  ") }
    }
}

fun main() {
    val host = Host()
    while (true) {
        val line = readLine() ?: break
        if (!host.execute(line)) break
    }
}
