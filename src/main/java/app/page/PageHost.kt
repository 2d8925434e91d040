package app.page

import app.Host
import image.ImageData
import photo.PhotoLandscape
import util.Clock
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * The landscape editor that runs the pages: it keeps the picked photo and its sky mask (the one
 * first loaded, and the current one) and opens landscapes, photo landscapes among them, in the app.
 */
class PageHost(private val app: Host) {
    private var photo: ImageData? = null
    private var mask: ByteArray? = null
    private var initialMask: ByteArray? = null
    private var maskImage: ImageData? = null
    private var page: Page? = null
    private val timer = Timer()

    fun getApp(): Host = app

    fun getPhoto(): ImageData? = photo

    fun setPhoto(value: ImageData?) {
        photo = value
    }

    fun getMask(): ByteArray? = mask

    fun setMask(value: ByteArray?) {
        mask = value
    }

    fun getInitialMask(): ByteArray? = initialMask

    fun setInitialMask(value: ByteArray?) {
        initialMask = value
    }

    fun setMaskImage(value: ImageData?) {
        maskImage = value
    }

    /**
     * Throws when no landscape is open.
     */
    fun getLandscapeId(): String = app.landscape?.info?.id ?: throw IllegalStateException("no landscape")

    fun getTimer(): Timer = timer

    /** Starts the page in place of the one that runs. */
    fun start(page: Page) {
        // The running page is stopped first, so only one page runs at a time.
        goBack()
        page.host = this
        this.page = page
        page.start()
    }

    /** Leaves the current page without finishing it. */
    fun goBack() {
        // A page that has already stopped is not stopped again.
        page?.takeIf { it.isRunning }?.stop()
    }

    /**
     * Opens the landscape; a photo landscape is made from the photo and mask. Its manifest is
     * registered once for its id, so that a reopen keeps the level saved in it.
     */
    fun openLandscape(id: String) {
        val photo = photo
        // A photo id with no photo goes straight to the app.
        if (id.startsWith("photo:") && photo != null) {
            val mask = maskImage
            val registry = app.context.landscapeRegistry
            // A known id keeps its stored manifest. A new one is sized to the mask, or to the
            // photo when there is no mask.
            val manifest = if (id in registry.factories) LandscapeInfoCollection.get(id).manifest else {
                val size = mask ?: photo
                LandscapeManifest("Photo", listOf(LandscapeViewManifest("main", size.width.toFloat(), size.height.toFloat())))
            }
            // The factory is registered again on every open, so the landscape is built from the
            // current photo and mask.
            registry.register(id, manifest) { PhotoLandscape(photo, mask) }
        }
        app.openLandscape(id)
    }

    /** Counts the time since the last start, as the pages restart it on each edit. */
    class Timer {
        /**
         * Stays -1 until start is first called.
         */
        var startTime = -1L
            private set

        fun start() {
            startTime = Clock.now()
        }
    }
}
