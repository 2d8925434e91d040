/*
 * Renders a field of small animated wave sprites as one textured quad mesh. Each setter that
 * changes geometry calls invalidate, which drops the current vertices and indices, so doRender
 * draws nothing until the ThreadWorker runs rebuildMesh. The worker rebuilds only while the sheet
 * is enabled and visible. rebuildMesh scatters sprites by perspective between the near and far
 * distance, giving each a random time offset. doRender binds the texture, sets shader uniforms
 * from the clock, period and color, and draws; doInit must run first because it loads the shader
 * doRender requires.
 */
package app.wave

import rs.lib.mp.pixi.ColorTransform
import util.Clock
import util.Log
import core.Task
import core.TimeConstants
import gl.GlState
import gl.Mesh
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Texture
import rs.lib.mp.thread.ThreadWorker
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

class WaveSheet(private val texture: Texture) : GlDisplayObject() {
  private var vertexCache: FloatArray? = null
  private var vertices: FloatArray? = null
  private var indices: ShortArray? = null
  private var frameWidthBase: Float = 0f
  private var frameHeightBase: Float = 0f
  private var needsRebuild = false
  private var needsRedraw = false
  private val updateTask: Task
  private val worker: ThreadWorker
  private var lastTimeMs: Long = 0L
  private var initialized = false
  /**
   * While false, doRender reuses lastTimeMs, so the animation freezes at its last time.
   */
  var timeRunning = false

  /**
   * Both values reach the shader on the next frame, but they feed sprite offsets and positions
   * only on the next rebuild, since changing them does not invalidate.
   */
  var periodMs: Long = 1000L // ms
  var waveShiftXDiameter: Float = 120f
  val baseColor = ColorTransform.create()
  private val color = floatArrayOf(1f, 1f, 1f, 1f)
  private val mesh = Mesh()

  private var amplitude: Float = 1f

  /**
   * The three sizes add up to five floats per vertex, matching the layout rebuildMesh writes.
   */
  init {
    // vertex attribute sizes: position, uv, time offset
    mesh.attributeSizes.add(2)
    mesh.attributeSizes.add(2)
    mesh.attributeSizes.add(1)
    // Rebuilds only when enabled and visible; otherwise the geometry stays cleared until
    // setEnabled or setVisible call invalidate again.
    updateTask = Task {
      if (isEnabled() && isVisible()) {
        rebuildMesh()
        this.needsRebuild = false
        this.needsRedraw = false
      }
    }
    worker = ThreadWorker(updateTask, "WaveSheet")
    // Seeds the frozen time with the scaled clock so doRender has a value before timeRunning is
    // set.
    var momentNow = (Clock.now().toDouble() / TimeConstants.timeScale).toLong()
    this.lastTimeMs = momentNow
  }

  fun setAmplitude(value: Float) {
    if (this.amplitude == value) return
    this.amplitude = value
    invalidate()
  }

  fun getAmplitude(): Float = amplitude

  private var waveTopY: Float = 100f
  private var waveMaxY: Float = 0f
  private var waveDepth: Float = 80f
  private var nearDistance: Float = 50f
  private var farDistance: Float = 100f
  private var density: Float = 1f / 1000f
  private var waveMinY: Float = 0f
  private var sheetWidth: Float = 100f

  fun setWaveMinY(y: Float) {
    if (this.waveMinY == y) return
    this.waveMinY = y
    invalidate()
  }

  fun getWaveMinY(): Float = waveMinY

  fun setWaveDepth(depth: Float) {
    if (this.waveDepth == depth) return
    this.waveDepth = depth
    invalidate()
  }

  fun getWaveDepth(): Float = waveDepth

  fun setNearDistance(distance: Float) {
    if (this.nearDistance == distance) return
    this.nearDistance = distance
    invalidate()
  }

  fun getNearDistance(): Float = nearDistance

  fun setFarDistance(distance: Float) {
    if (this.farDistance == distance) return
    this.farDistance = distance
    invalidate()
  }

  fun getFarDistance(): Float = farDistance

  fun setDensity(density: Float) {
    if (this.density == density) return
    // Changes smaller than 0.0001 are ignored as well and do not rebuild.
    if (abs(this.density - density) < 0.0001) return
    this.density = density
    invalidate()
  }

  fun getDensity(): Float = density

  fun setWidth(width: Float) {
    if (this.sheetWidth == width) return
    this.sheetWidth = width
    invalidate()
  }

  /**
   * Adds baseColor entries 4–6 to entries 0–2 per channel, while alpha keeps its initial 1;
   * doRender reads only color, so call this after changing baseColor.
   */
  fun updateColor() {
    color[0] = baseColor[0] + baseColor[4]
    color[1] = baseColor[1] + baseColor[5]
    color[2] = baseColor[2] + baseColor[6]
  }

  private fun loadShader() {
    this.shader = renderer.shaderManager.getShader(renderer, "shaders/wave_sheet.glsl", emptySet())
  }

  /**
   * Clearing vertices and indices first makes doRender skip drawing until the new mesh is in
   * place.
   */
  private fun invalidate() {
    this.needsRebuild = true
    this.vertices = null
    this.indices = null
    this.worker.schedule()
  }

  // Scatters wave sprites between the near and far distance, one quad of four vertices per sprite.
  private fun rebuildMesh() {
    // With width 100, nearDistance 50, waveMinY 0 and farDistance 100: waveTopY = 100, waveMaxY =
    // 300, fullDepth = 100, fullWidth = 200, halfWidth = 100 and k = 1. Density 0.001 then gives
    // 200 × 100 × 0.001 = 20 quads.
    val width: Float = this.sheetWidth
    val nearDistance: Float = this.nearDistance
    val nearHalfWidth: Float = width * (waveMinY + nearDistance) / nearDistance
    this.waveTopY = nearHalfWidth
    val farDistance = this.farDistance
    this.waveMaxY = width * (nearDistance + farDistance) / nearDistance
    val fullDepth: Float = farDistance - waveMinY
    val fullWidth: Float = waveMaxY - waveTopY
    val halfWidth: Float = fullWidth / 2f
    val k = halfWidth / fullDepth
    val count: Int = (fullWidth * fullDepth * density).roundToInt()
    // No sprites leaves vertices and indices null, so nothing is drawn.
    if (count == 0) {
      Log.warning("WaveSheet, n=0")
      return
    }

    val frameW = 40f / this.texture.width
    val frameH = 8f / this.texture.height

    this.frameWidthBase = 40f
    this.frameHeightBase = 8f
    // farHeight is 0 when waveMinY is 0 and grows as waveMinY rises.
    val farHeight: Float = waveDepth * (1 - nearDistance / (this.waveMinY + nearDistance))
    // each vertex: x, y, u, v, time offset
    val data = FloatArray(4 * count * 5)

    var p = 0
    for (i in 0 until count) {
      // rx lies in [0, (waveTopY + waveMaxY) / 2). Below the diagonal halfWidth − t·k the sprite
      // takes depth farDistance − t; otherwise it takes waveMinY + t.
      val rx = Random.nextFloat() * (waveTopY + waveMaxY) / 2f
      val t = Random.nextFloat() * fullDepth
      val orbitY: Float
      val radiusY: Float
      if (rx < halfWidth - t * k) {
        orbitY = rx + waveTopY / 2f
        radiusY = farDistance - t
      } else {
        orbitY = rx - waveMaxY / 2f
        radiusY = waveMinY + t
      }
      // radius shrinks with depth: depth 50 with nearDistance 50 gives 0.5. Then y = farHeight −
      // waveDepth·0.5, which is −40 for depth 80 and farHeight 0, and intensity and amplitude of 1
      // give a 20 × 4 quad.
      val radius = nearDistance / (radiusY + nearDistance)
      val worldY: Float = orbitY * radius - this.waveShiftXDiameter / 2f
      val y: Float = farHeight - waveDepth * (1f - radius)
      val scale: Float = intensity * amplitude * radius
      val w: Float = scale * frameWidthBase
      val h: Float = scale * frameHeightBase
      // The offset lies in [0, periodMs × 1000), so sprites do not all play in step.
      val randomTime: Float = Random.nextFloat() * periodMs * 1000f
      // quad corners
      data[p++] = worldY
      data[p++] = y
      data[p++] = 0f
      data[p++] = 0f
      data[p++] = randomTime
      data[p] = radius

      data[p++] = worldY + w
      data[p++] = y
      data[p++] = frameW
      data[p++] = 0f
      data[p++] = randomTime

      data[p++] = worldY
      data[p++] = y + h
      data[p++] = 0f
      data[p++] = frameH
      data[p++] = randomTime

      data[p++] = worldY + w
      data[p++] = y + h
      data[p++] = frameW
      data[p++] = frameH
      data[p++] = randomTime
    }

    this.vertexCache = data

    // Two triangles per quad, (0,1,2) and (1,3,2), with base advancing four vertices per sprite.
    val indicesData = ShortArray(count * 6)
    var ip = 0
    var base: Short = 0
    for (i in 0 until count) {
      indicesData[ip++] = base
      indicesData[ip++] = (base + 1).toShort()
      indicesData[ip++] = (base + 2).toShort()
      indicesData[ip++] = (base + 1).toShort()
      indicesData[ip++] = (base + 3).toShort()
      indicesData[ip++] = (base + 2).toShort()
      base = (base + 4).toShort()
    }

    // Indices are assigned before vertices; doRender needs both non-null to draw.
    this.indices = indicesData
    this.vertices = data
  }

  /**
   * The mesh is released only when GL was initialized, and disabling also drops the geometry
   * through setEnabled.
   */
  override fun doDispose() {
    if (isGlInitialized()) {
      this.mesh.dispose()
    }
    timeRunning = false
    setEnabled(false)
    this.vertexCache = null
    this.worker.cancel()
    this.worker.dispose()
    super.doDispose()
  }

  override fun doInit() {
    initialized = true
    loadShader()
    invalidate()
  }


  override fun doRender(transform: FloatArray) {
    val verticesLocal = this.vertices
    val indicesLocal = this.indices
    if (verticesLocal == null || indicesLocal == null) return

    // The shader comes from doInit, so rendering before it throws here, ahead of the initialized
    // warning.
    val shader = this.shader ?: throw IllegalStateException("Required value was null.")

    if (!texture.isReady()) return
    texture.bind(0)

    if (!initialized) {
      Log.warning("WaveSheet is not initialized, this.hashCode=" + this.hashCode())
      return
    }

    shader.use()

    shader.uniformMatrix4fv("uMVMatrix", transform, 1)

    val gl = GlState
    gl.glEnable(gl.GL_BLEND)
    gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA)

    // time stands still unless timeRunning is set
    var momentNow = (Clock.now().toDouble() / TimeConstants.timeScale).toLong()
    if (!timeRunning) momentNow = this.lastTimeMs
    this.lastTimeMs = momentNow

    // Wrapping at 3,600,000 ms keeps uTime below one hour of milliseconds, small enough for a
    // 32-bit float to hold every whole value.
    val offsetTimeMs = momentNow % 3600000

    // Uniforms: time, frame width (UV), frame count, period (ms), color
    val frameWidth = (40f / texture.width)
    shader.uniform1f("uTime", offsetTimeMs.toFloat())
    shader.uniform1f("uFrameWidth", frameWidth)
    shader.uniform1f("uFrameCount", 40f)
    shader.uniform1f("uPeriodMs", this.periodMs.toFloat())
    shader.uniform1f("uWaveShiftXDiameter", this.waveShiftXDiameter)
    shader.uniform4fv("uColor", floatArrayOf(color[0], color[1], color[2], color[3]), 1)

    mesh.draw(verticesLocal, indicesLocal, gl.GL_TRIANGLES)
  }


  /**
   * Disabling drops the geometry at once; enabling schedules a rebuild.
   */
  override fun setEnabled(value: Boolean) {
    if (super.isEnabled() == value) return
    super.setEnabled(value)
    if (!value) {
      if (this.vertices != null)
        this.vertices = null
      if (this.indices != null)
        this.indices = null
      this.vertexCache = null
    } else {
      invalidate()
    }
  }

  /**
   * Hiding keeps the geometry; showing schedules a rebuild.
   */
  override fun setVisible(value: Boolean) {
    if (super.isVisible() == value) return
    super.setVisible(value)
    if (value) {
      invalidate()
    }
  }

  override fun isEnabled() = super.isEnabled()

  override fun isVisible() = super.isVisible()

  companion object {
  }

  private var targetIntensity: Float = 1f
  private var intensity = 1f

  /**
   * Jumps straight to the new intensity, ignoring changes under 0.1 from the current one. Unlike
   * invalidate, it keeps the old geometry drawn until the worker's rebuild replaces it with quads
   * scaled by the new intensity.
   */
  fun setTargetIntensity(value: Float) {
    if (targetIntensity == value) return
    if (abs(intensity - value) < 0.1f) return
    targetIntensity = value
    intensity = value
    this.needsRedraw = true
    worker.schedule()
  }
}
