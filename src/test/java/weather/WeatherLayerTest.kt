/*
 * Drives a host through text commands that load forecast files, set a fixed time or live mode, and
 * show the time bar. It then checks the icons that the bar's weather layer lays out: where the
 * live icon sits, which intervals get icons, how precipitation intervals merge, relayout when the
 * forecast changes, no relayout once the bar is off stage, and right-to-left mirroring. Each test
 * fixes Clock before loading a forecast. tearDown clears LocaleInfo.isRtl so that one test's
 * right-to-left setting does not reach the next.
 */
package weather

import app.Host
import java.io.File
import java.nio.file.Files
import java.time.Instant
import light.LightLayer
import locale.LocaleInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ui.WeatherIconControl
import util.Clock
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherLayerTest {
    private val printed = ArrayList<String>()
    private val host = Host { printed.add(it) }

    @After
    fun tearDown() {
        LocaleInfo.isRtl = false
    }

    /**
     * Writes the lines to forecast.txt in a new temp folder and loads that file. Each line is:
     * start, end, sky, then optionally precipitation kind, intensity and probability.
     */
    private fun forecast(vararg lines: String) {
        val file = File(Files.createTempDirectory("forecast").toFile(), "forecast.txt")
        file.writeText(lines.joinToString("\n"))
        host.execute("forecast $file")
    }

    /**
     * On the 20th: clear, then partly cloudy, then heavy rain 0.8 and light rain 0.3 through the
     * afternoon and evening. On the 21st: light snow 0.4 until noon, clear after.
     */
    private fun twoDays() = forecast(
        "2026-12-20T00:00:00Z 2026-12-20T06:00:00Z clear",
        "2026-12-20T06:00:00Z 2026-12-20T12:00:00Z partly",
        "2026-12-20T12:00:00Z 2026-12-20T18:00:00Z overcast rain heavy 0.8",
        "2026-12-20T18:00:00Z 2026-12-21T00:00:00Z overcast rain light 0.3",
        "2026-12-21T00:00:00Z 2026-12-21T12:00:00Z overcast snow light 0.4",
        "2026-12-21T12:00:00Z 2026-12-22T00:00:00Z clear",
    )

    private fun bar(): TimeBar {
        host.execute("timebar")
        // single() throws if the root holds no TimeBar or more than one.
        return host.root.children.filterIsInstance<TimeBar>().single()
    }

    /**
     * Only the visible icons, sorted left to right.
     */
    private fun TimeBar.icons() = weatherLayer.children.map { it as WeatherIconControl }.filter { it.isVisible }.sortedBy { it.x }

    private fun gmt(s: String) = Instant.parse(s).toEpochMilli()

    @Test
    fun liveDay() {
        Clock.setTime(gmt("2026-12-20T10:00:00Z"))
        twoDays()
        host.execute("time live")
        val bar = bar()
        val icons = bar.icons()
        val live = icons.single { it.name == "icon_live" }
        assertEquals(WeatherIcon.PARTLY_CLOUDY, live.iconId)
        // The live icon's centre plus 2 must lie within half a unit of now's x on the bar.
        assertEquals(bar.timeToX(gmt("2026-12-20T10:00:00Z")), live.x + live.width / 2f + 2f, 0.5f)
        val forecastIcons = icons.filter { it.name != "icon_live" }
        // Forecast icons start no earlier than 10:30, half an hour after now.
        assertTrue(forecastIcons.all { it.getTime() >= gmt("2026-12-20T10:30:00Z") })
        // Each interval from the one after now is shown, the rain ones too; the day's icons
        // start before its end, and the next day's follow.
        assertTrue(forecastIcons.any { it.iconId == WeatherIcon.RAIN_HEAVY })
        assertTrue(forecastIcons.any { it.iconId == WeatherIcon.RAIN_LIGHT })
        val dayEnd = gmt("2026-12-21T00:00:00Z")
        assertTrue(forecastIcons.filter { it.getTime() < dayEnd }.all { it.x < bar.timeToX(dayEnd) })
        assertEquals(WeatherIcon.SNOW_LIGHT, forecastIcons.first { it.getTime() >= dayEnd }.iconId)
        // The day's icons stand apart.
        icons.filter { it.getTime() < gmt("2026-12-21T00:00:00Z") }.zipWithNext().forEach { (a, b) -> assertTrue(a.x + a.width <= b.x + 0.5f) }
    }

    @Test
    fun anotherDay() {
        Clock.setTime(gmt("2026-12-20T10:00:00Z"))
        twoDays()
        // Showing another day gives no live icon. Its icons start at midnight on the 21st with
        // light snow, and none reach the 22nd.
        host.execute("time 2026-12-21 08:00")
        val icons = bar().icons()
        assertTrue(icons.none { it.name == "icon_live" })
        assertEquals(gmt("2026-12-21T00:00:00Z"), icons.first().getTime())
        assertEquals(WeatherIcon.SNOW_LIGHT, icons.first().iconId)
        assertTrue(icons.all { it.getTime() < gmt("2026-12-22T00:00:00Z") })
    }

    @Test
    fun precipitationTakesTheStrongestUpToTheNextIcon() {
        Clock.setTime(gmt("2026-12-20T10:00:00Z"))
        forecast(
            "2026-12-20T00:00:00Z 2026-12-20T12:00:00Z clear",
            "2026-12-20T12:00:00Z 2026-12-20T12:30:00Z overcast rain regular 0.2",
            "2026-12-20T12:30:00Z 2026-12-20T13:00:00Z overcast rain regular 0.7",
            "2026-12-20T13:00:00Z 2026-12-20T13:30:00Z overcast snow heavy 0.9",
            "2026-12-20T13:30:00Z 2026-12-21T00:00:00Z clear",
        )
        host.execute("time 2026-12-20 00:00")
        val rain = bar().icons().filter { it.iconId == WeatherIcon.RAIN }
        assertEquals(1, rain.size)
        assertEquals(0.7f, rain[0].getPrecipitationProbability(), 1e-6f)
        assertEquals("regular", rain[0].getPrecipitationIntensity())
    }

    @Test
    fun relaysOutOnWeatherChangeStopsOffStageAndMirrorsRightToLeft() {
        Clock.setTime(gmt("2026-12-20T10:00:00Z"))
        twoDays()
        host.execute("time 2026-12-20 00:00")
        val bar = bar()
        val before = bar.icons().map { it.x }
        // Replacing the forecast with one day of heavy snow must relay the icons within one 16 ms
        // wait.
        forecast("2026-12-20T00:00:00Z 2026-12-21T00:00:00Z overcast snow heavy 1")
        host.waitMs(16)
        assertEquals(listOf(WeatherIcon.SNOW_HEAVY), bar.icons().map { it.iconId }.distinct())

        twoDays()
        host.execute("rtl on")
        host.execute("timebar")
        // Right edges, sorted high to low, pair with the left edges in their old left-to-right
        // order. So each icon's right edge must equal the layer width minus its old x.
        val mirrored = bar.icons().map { it.x + it.width }.sortedDescending()
        assertEquals(before.size, mirrored.size)
        before.zip(mirrored).forEach { (x, m) -> assertEquals(bar.weatherLayer.width - x, m, 0.5f) }

        // Off stage, reloading the forecast must leave every child's description exactly as it
        // was.
        host.root.removeChild(bar)
        val icons = bar.weatherLayer.children.map { it.describe() }
        twoDays()
        host.waitMs(16)
        assertEquals(icons, bar.weatherLayer.children.map { it.describe() })
    }

    @Test
    fun liveModeFollowsTheClock() {
        Clock.setTime(gmt("2026-12-20T17:59:00Z"))
        twoDays()
        host.execute("time live")
        host.execute("open norvinix")
        val lights = host.landscape!!.view.container.findByName("Norvinix") as LightLayer
        // Index 3 is the alpha multiplier. It must be larger once the clock has moved on.
        val dusk = lights.colorTransform!![3]
        val bar = bar()
        val live = bar.icons().single { it.name == "icon_live" }
        assertEquals(WeatherIcon.RAIN_HEAVY, live.iconId)
        // Two minutes on, the time is 18:01, past the 18:00 boundary. The live icon switches from
        // heavy to light rain and moves to 18:01's x.
        host.waitMs(120000)
        assertTrue(lights.colorTransform!![3] > dusk)
        assertEquals(WeatherIcon.RAIN_LIGHT, live.iconId)
        assertEquals(bar.timeToX(gmt("2026-12-20T18:01:00Z")), live.x + live.width / 2f + 2f, 0.5f)
    }

    @Test
    fun rightToLeftMirrorsTheLiveDayOnce() {
        Clock.setTime(gmt("2026-12-20T10:00:00Z"))
        twoDays()
        host.execute("time live")
        val bar = bar()
        val before = bar.icons().associate { it.name to Pair(it.x, it.getPrecipitationProbability()) }
        host.execute("rtl on")
        host.execute("timebar")
        // Each icon's x is mirrored back through its right edge, so positions compare directly
        // with before. Probabilities must not change.
        val after = bar.icons().associate { it.name to Pair(bar.weatherLayer.width - it.x - it.width, it.getPrecipitationProbability()) }
        assertEquals(before.keys, after.keys)
        before.forEach { (name, b) ->
            assertEquals(name, b.first, after.getValue(name).first, 0.5f)
            assertEquals(name, b.second, after.getValue(name).second)
        }
    }
}
