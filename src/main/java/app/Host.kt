/*
 * Runs the landscape app without a screen. A Host owns the renderer, the stage with its root
 * container and the landscape context. execute turns each typed line into an action: opening a
 * landscape, advancing frames, tapping or dragging objects, setting time or weather, or starting
 * an editor page. Time moves only through waitMs, which advances the Clock and renders 16 ms
 * frames; most other commands render one zero-length frame so their effects show at once. Editor
 * pages reach the host through PageHost and getEditorUi. Their photo picker and sky cut-out
 * requests park a callback that a later pick or cutout line answers. main reads standard input
 * line by line until end of input or quit.
 */
package app

import app.norvinix.NorvinixLandscape
import app.page.HorizonLevelPage
import app.page.Page
import app.page.PageHost
import app.page.PhotoLoadPage
import app.page.SkyCutoutPage
import app.spine.script.VillageLandscape2
import image.ImageData
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import landscapecontext.LandscapeContext
import landscapecontext.LandscapeRegistry
import locale.LocaleInfo
import photo.PhotoLandscape
import photo.PhotoLandscapeRenderer
import rs.lib.mp.file.FileSystemConfig
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import screen.RootContainer
import screen.Screen
import ui.LandscapeEditorUi
import util.Clock
import weather.TimeBar
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeClassLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeRenderer
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.Forecast
import yo.lib.mp.model.weather.Weather

const val VILLAGE_ID = "com.yowindow.village"
const val NORVINIX_ID = "norvinix"

/** The landscapes that the app holds. */
fun createLandscapeRegistry(): LandscapeRegistry {
    // Each factory makes a fresh landscape whenever its id is opened; the second wraps a plain
    // Landscape around one part built with an empty string.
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
 * The host: the renderer, the stage with the screen's root, the landscape context and the frame
 * loop, driven by typed lines (see execute) as the user's touch screen and eyes. It is the app that
 * the landscape editor's pages run in; its picker and cut-out editor take the user's typed answers.
 */
class Host(private val out: (String) -> Unit = ::println) {
    /**
     * The renderer and the root share the 1280 by 720 size.
     */
    val renderer = Renderer(1280f, 720f)
    val stage = YoStage(renderer)
    val root = RootContainer(1280f, 720f)
    val context = LandscapeContext(createLandscapeRegistry(), renderer, Location(LocationInfo("Home", 0f)))
    var landscape: Landscape? = null
        private set
    private var openTask: Task? = null
    /**
     * play is remembered so that a landscape opened later starts in the same playing state.
     */
    private var play = true
    /**
     * Decides whether the next drag sends DOWN or MOVE; release sets it back.
     */
    private var dragging = false
    private var timeBar: TimeBar? = null
    private val pageHost by lazy { PageHost(this) }
    /**
     * Each callback is held only until it is answered. pick and cutout clear it before calling it,
     * and a new page clears both, so one answer cannot run a callback twice.
     */
    private var pickCallback: ((ImageData?) -> Unit)? = null
    private var cutoutCallback: ((LandscapeEditorUi.Action, ByteArray?) -> Unit)? = null
    private var cutoutInitialMask: ByteArray? = null

    /** The device's photo picker and the user's sky cut-out editor: they wait for `pick` and `cutout`. */
    private val editorUi = object : LandscapeEditorUi {
        override fun pickPhoto(source: LandscapeEditorUi.PhotoSource, format: ImageData.Format, callback: (ImageData?) -> Unit) {
            pickCallback = callback
            out("pick a photo: pick <image file>|cancel")
        }

        override fun openSkyCutout(sourceMask: ByteArray, initialMask: ByteArray?, callback: (LandscapeEditorUi.Action, ByteArray?) -> Unit) {
            cutoutCallback = callback
            // Kept so that "cutout keep" can hand the initial mask back unchanged.
            cutoutInitialMask = initialMask
            out("cut the sky out: cutout back|keep|<mask file>")
        }
    }

    init {
        stage.addChild(root)
        // A landscape.server system property replaces the remote folder before any landscape
        // loads.
        System.getProperty("landscape.server")?.let { FileSystemConfig.remoteDirPath = it }
    }

    fun getThreadController(): ThreadController = Clock.threadController()

    fun getScreen(): Screen = Screen(root)

    fun getEditorUi(): LandscapeEditorUi = editorUi

    /** The task that opens the current landscape. */
    fun getOpenTask(): Task? = openTask

    /** Runs one typed line; returns false on quit. */
    fun execute(line: String): Boolean {
        // limit = 2 keeps everything after the first word as one argument, so "drag 10 20" gives
        // arg "10 20". An empty line splits to a single empty word, which the first branch
        // ignores.
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val arg = words.getOrElse(1) { "" }
        // Bad arguments throw out of execute: a non-numeric wait, a time in the wrong pattern, or
        // a drag without two numbers. main prints the message and reads on.
        when (words[0]) {
            "" -> {}
            "open" -> openLandscape(arg)
            "wait" -> waitMs(arg.toLong())
            "tap" -> tap(arg)
            "show" -> show(stage, "")
            "time" -> setTime(arg)
            "play" -> setPlay(arg == "on")
            "weather" -> {
                context.setWeather(Weather.of(arg))
                out("weather $arg")
            }
            "page" -> startPage(arg)
            "forecast" -> {
                context.location.setForecast(Forecast.read(File(arg)))
                out("forecast " + context.location.weather.forecast.forecastIntervals.size + " intervals")
            }
            "timebar" -> showTimeBar()
            "rtl" -> {
                LocaleInfo.isRtl = arg == "on"
                timeBar?.weatherLayer?.requestRedraw()
                out("rtl $arg")
            }
            "drag" -> {
                // Destructuring needs two numbers; with only one, reading y throws
                // IndexOutOfBoundsException.
                val (x, y) = arg.split(" ").map { it.toFloat() }
                // The first drag sends DOWN and later ones MOVE until release sends UP, e.g. "drag
                // 10 20", then "drag 10 40", then "release".
                touchThumb(RsMotionEvent(if (dragging) RsMotionEvent.MOVE else RsMotionEvent.DOWN, x, y, true))
                dragging = true
            }
            "release" -> {
                touchThumb(RsMotionEvent(RsMotionEvent.UP))
                dragging = false
            }
            "pick" -> answer(pickCallback, "nothing to pick") {
                // The callback is cleared before it runs, so it may ask for a new photo from
                // inside. Both cancel and an unreadable file answer null.
                pickCallback = null
                it(if (arg == "cancel") null else readPhoto(arg))
            }
            "cutout" -> answer(cutoutCallback, "no cut-out open") {
                cutoutCallback = null
                // back answers with no mask and keep with the initial mask. Any other word is
                // taken as a file path and its bytes are sent, or null when no such file exists.
                when (arg) {
                    "back" -> it(LandscapeEditorUi.Action.BACK, null)
                    "keep" -> it(LandscapeEditorUi.Action.DONE, cutoutInitialMask)
                    else -> it(LandscapeEditorUi.Action.DONE, File(arg).takeIf { f -> f.isFile }?.readBytes())
                }
            }
            "quit" -> return false
            else -> out("unknown command: $line")
        }
        // Only quit returns false.
        return true
    }

    /** Runs frames of 16 ms until ms have passed; the clock follows them. */
    fun waitMs(ms: Long) {
        var left = ms
        while (left > 0) {
            // Time passes in steps of at most 16 ms, each moving the clock before rendering, so 40
            // ms runs frames of 16, 16 and 8.
            val frame = minOf(16L, left)
            Clock.advance(frame)
            renderer.frame(frame)
            left -= frame
        }
        // The last zero-length frame renders the reached state without moving time; for ms of zero
        // or less, only this frame runs.
        renderer.frame(0)
    }

    /** Opens a landscape in the screen's root, in place of the current one; a landscape that is open already stays, unless it is to be reloaded. */
    fun openLandscape(id: String) {
        val info = LandscapeInfoCollection.get(id)
        // An open landscape is kept unless its info is marked for reload. The flag is cleared
        // before loading, so one reload request causes one reopen.
        if (landscape?.info?.id == id && !info.isReloadPending) {
            out("$id is open")
            return
        }
        info.isReloadPending = false
        // The old landscape leaves the root and the renderer before it is disposed. landscape
        // stays null until the new one loads, or for good if loading fails.
        landscape?.let {
            root.removeChild(it.view.container)
            root.setLandscapeRenderer(null)
            it.dispose()
        }
        landscape = null
        val task = LandscapeClassLoadTask(context, id)
        openTask = task
        task.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!task.isSuccess) {
                    out("open failed: " + task.error)
                    return
                }
                val landscape = task.landscape
                this@Host.landscape = landscape
                // Index 1 puts the view just above the root's child at index 0 and below children
                // added later, such as the time bar.
                root.addChildAt(landscape.view.container, 1)
                // A photo landscape gets the photo renderer; any other landscape gets the general
                // one.
                root.setLandscapeRenderer(if (landscape is PhotoLandscape) PhotoLandscapeRenderer(landscape) else LandscapeRenderer(landscape))
                landscape.attach()
                landscape.view.setPlaying(play)
                out("opened " + landscape.info.id + " \"" + landscape.info.manifest.name + "\"")
            }
        }
        task.start()
        var frames = 0
        // The open runs on zero-length frames, so the clock does not move, for at most 1000
        // frames. If the task still runs after that, the method returns and the callback may fire
        // on a later frame.
        while (task.isRunning && frames++ < 1000) renderer.frame(0)
    }

    /** Shows the time bar, and prints its weather icons. */
    private fun showTimeBar() {
        // The bar is made and added to the root on the first call only; later calls reuse it,
        // render once more and print its icons.
        val bar = timeBar ?: TimeBar(context, root.getWidth(), 1000f).also {
            timeBar = it
            root.addChild(it)
        }
        renderer.frame(0)
        for (icon in bar.weatherLayer.children) out(icon.describe())
    }

    private fun startPage(name: String) {
        val page: Page = when (name) {
            "horizon" -> HorizonLevelPage()
            "photo" -> PhotoLoadPage(LandscapeEditorUi.PhotoSource.GALLERY)
            "sky" -> SkyCutoutPage()
            else -> {
                out("page: horizon, photo or sky")
                return
            }
        }
        page.getFinishEvent().add { out("page $name finished") }
        out("page $name")
        // The answers that an earlier page waited for end with it.
        pickCallback = null
        cutoutCallback = null
        // PageHost.start stops the page that runs before it starts this one.
        pageHost.start(page)
        renderer.frame(0)
    }

    private fun touchThumb(e: RsMotionEvent) {
        // The thumb is the first interactive sprite that is a direct child of the root; deeper
        // sprites are not searched.
        val thumb = root.children.firstOrNull { it is Sprite && it.isInteractive }
        if (thumb == null) {
            out("no thumb to drag")
            return
        }
        thumb.onMotion.dispatch(e)
        renderer.frame(0)
        out("level at " + thumb.y)
    }

    private fun readPhoto(path: String): ImageData? {
        val file = File(path)
        val image = if (file.isFile) ImageIO.read(file) else null
        if (image == null) {
            out("not an image: $path")
            return null
        }
        // ImageIO only checks that the file decodes and gives its width and height; the file's own
        // bytes are passed on.
        return ImageData(ImageData.Format.JPEG, file.readBytes(), image.width, image.height, null)
    }

    private fun <T> answer(callback: T?, none: String, run: (T) -> Unit) {
        if (callback == null) out(none) else run(callback)
        // A frame is rendered whether or not a callback ran, so its changes show before the next
        // line.
        renderer.frame(0)
    }

    /** Taps the named object; a path "a/b" names b inside a. */
    private fun tap(name: String) {
        var target: DisplayObject? = stage
        // The walk starts at the stage, and each part is looked up in the previous match. A
        // missing part, or a match that is not a container, leaves target null; "a/b" fails if a
        // is not a container.
        for (part in name.split("/")) target = (target as? DisplayObjectContainer)?.findByName(part)
        if (target == null) {
            out("nothing named $name")
            return
        }
        // A tap is a DOWN followed by an UP, both with no position.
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
            // The typed wall-clock time is converted at UTC offset zero, so the epoch millis carry
            // the typed digits.
            context.setLocalTime(local.toInstant(ZoneOffset.UTC).toEpochMilli())
        }
        renderer.frame(0)
        out("time " + arg)
    }

    private fun setPlay(value: Boolean) {
        play = value
        // Applied now if a landscape is open; otherwise the stored flag applies at the next open.
        landscape?.view?.setPlaying(value)
        out("play " + if (value) "on" else "off")
    }

    private fun show(o: DisplayObject, indent: String) {
        out(indent + o.describe())
        // Each level of depth adds two spaces of indent.
        if (o is DisplayObjectContainer) o.children.forEach { show(it, "$indent  ") }
    }
}

fun main() {
    val host = Host()
    while (true) {
        // A null from readlnOrNull means end of input and ends the loop.
        val line = readlnOrNull() ?: break
        // A mistake in a line is told, and the next line is read.
        val go = try {
            host.execute(line)
        } catch (e: Exception) {
            println(e.message ?: e.toString())
            true
        }
        if (!go) break
    }
}
