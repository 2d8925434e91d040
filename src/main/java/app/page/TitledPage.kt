/*
 * Base for pages that take over the main screen. Starting the page posts onHide and stopping it
 * posts onShow to the app's thread controller, so both run in a later task rather than inside
 * start or stop. Subclasses reach the root container, landscape renderer and controller through
 * host getters, and refresh asserts it is on that thread before calling onRefresh.
 */
package app.page

import rs.lib.mp.pixi.Quad
import rs.lib.mp.thread.ThreadController
import screen.RootContainer
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeRenderer

abstract class TitledPage(val title: String) : Page() {

    protected open fun onShow(){}

    protected open fun onHide(){}

    override fun onStop() {
        tasks.post { showLater() }
    }

    override fun onStart() {
        tasks.post { hideLater() }
    }

    protected open fun onRefresh(){}

    private fun showLater() {
        onShow()
    }

    private fun hideLater() {
        onHide()
    }

    val tasks: ThreadController
        get() = host.getApp().getThreadController()

    fun refresh() {
        tasks.assertThread()
        onRefresh()
    }

    fun refreshAll() {
        tasks.assertThread()
        refresh()
    }

    val stage: Quad
        get() = root.background

    protected val landscapeRenderer: LandscapeRenderer
        get() = root.getLandscapeRenderer()

    protected val landscapeController: LandscapeController
        get() = root.getLandscapeController()

    val root: RootContainer
        get() = host.getApp().getScreen().getRoot()
}
