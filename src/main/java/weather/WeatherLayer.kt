/*
 * Lays out weather icons along a time bar: a large live icon at the current time when the shown
 * day is today, then one small icon per forecast interval, hiding or shifting icons that collide
 * by an importance ranking and filling wide empty stretches with extra icons. doLayout hides every
 * child, restarts the icon counter and runs layoutIcons for the day, and for the visible next day
 * when live; icons are pooled by name, so the counter must restart at zero for children to be
 * reused. After placement the children are sorted by x, and each visible icon's precipitation is
 * widened to the strongest matching interval before the next icon. Location and live-weather
 * changes only request a redraw; listeners are attached when the layer joins the stage and removed
 * when it leaves.
 */
package weather

import app.YoStage
import core.TimeConstants
import display.Layer
import locale.LocaleInfo
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AtlasHolder
import rs.lib.mp.pixi.loadAtlas
import time.TimeUtil
import ui.WeatherIconControl
import util.Clock
import util.Log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Several loops cast children to WeatherIconControl without checking, so every child added here
 * must be one.
 */
class WeatherLayer(private val timeBar: TimeBar) : Layer() {
    /**
     * Both atlases are loaded in init and released only in doDispose.
     */
    private var iconAtlas: AtlasHolder
    private var largeIconAtlas: AtlasHolder
    /**
     * Set in doStageAdded and read by layoutIcons when the moment is live, so layout must not run
     * before the layer is added to a stage.
     */
    private lateinit var liveMomentModel: MomentModel
    private var redrawRequested = false
    /**
     * Counter for the pooled "icon_N" names; doLayout resets it to zero so the same children are
     * reused instead of new ones being added.
     */
    private var iconIndex = 0

    /**
     * When true, overlapping icons are all kept visible.
     */
    private var overlapAllowed = false

    init {
        name = "weatherLayer"
        iconAtlas = AtlasHolder(loadAtlas(YoStage.instance.getRenderer(), "weather_icons"))
        largeIconAtlas = AtlasHolder(loadAtlas(YoStage.instance.getRenderer(), "weather_icons_large"))
    }

    private val locationDeltaListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // The event is cast to a DeltaEvent carrying a LocationDelta; only full, weather or
            // info changes trigger a redraw.
            val delta = (value as DeltaEvent).delta as LocationDelta
            if (delta.all || delta.weather != null || delta.info) {
                requestRedraw()
            }
        }
    }

    private val weatherChangeListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            requestRedraw()
        }
    }

    /**
     * Widens an icon's precipitation to cover the intervals it stands for. The range runs from the
     * icon's own forecast interval, or 0 if none matches, to one before the interval of prevIcon,
     * which the caller passes as the next visible icon to its right, or to the day-end interval
     * when there is none. Example: probability 0.3 and same-type intervals at 0.5 and 0.2 give
     * 0.5.
     */
    private fun updatePrecipitation(icon: WeatherIconControl, prevIcon: WeatherIconControl?) {
        val forecast = timeBar.getLocation().weather.forecast
        val dayEndMoment = getDayEndGmt()
        val dayEndIndex = forecast.findForecastPointIndexForGmt(dayEndMoment)
        // Non-precipitation icons and a NaN probability leave the icon unchanged.
        if (!WeatherIcon.isPrecipitation(icon.iconId)) return
        val precipitation = icon.getPrecipitationProbability()
        if (precipitation.isNaN()) return
        val precipitationType = WeatherIcon.findPrecipitationType(icon.iconId)
        val iconIndex = forecast.findForecastPointIndexForGmt(icon.getTime())
        val startIndex = if (iconIndex != -1) iconIndex else 0
        val prevIconIndex = if(prevIcon != null) {
            val prevIconStartIndex = forecast.findForecastPointIndexForGmt(prevIcon.getTime())
            prevIconStartIndex - 1
        } else dayEndIndex

        var intensity = icon.getPrecipitationIntensity()
        var probability = icon.getPrecipitationProbability()
        // If the end index is below startIndex, as when a lookup returns -1, the loop body never
        // runs.
        for (i in startIndex..prevIconIndex) {
            val interval = forecast.forecastIntervals[i]
            val stage = requireStage()
            val isNight = timeBar.getLocation().isNightAtGmt(interval.start)
            val intervalIconId = stage.getWeatherIconPicker().pickForDayTime(interval.weather, isNight)
            val intervalPrecipitationType = WeatherIcon.findPrecipitationType(intervalIconId)
            val intervalIntensity = WeatherIcon.findPrecipitationIntensity(intervalIconId)
            val intervalProbability = interval.weather.sky.precipitation.probability
            // Only intervals whose picked icon has the same precipitation type as this icon count.
            if (precipitationType != intervalPrecipitationType) continue

            if (Cwf.compareIntensity(intervalIntensity, intensity) > 0) {
                intensity = intervalIntensity
            }

            if (intervalProbability > probability) {
                probability = intervalProbability
            }
        }
        icon.setPrecipitationProbability(probability)
        icon.setPrecipitationIntensity(intensity)
    }

    /**
     * Fills the space between firstIcon's right edge and beforeX with up to four extra icons.
     * Count is floor(distance / 2.5 icon widths), capped at 4; example: width 20 and distance 130
     * give 2 icons with gaps (130 - 40) / 3 = 30, or 45 with fixedIconList. A zero or negative
     * distance places nothing.
     */
    private fun placeIconsBefore(
        firstIcon: WeatherIconControl?,
        beforeX: Float,
        fixedIconList: Boolean = false
    ) {
        if (firstIcon == null) return
        if (beforeX.isNaN()) {
            Log.error("endX is NaN")
            return
        }
        val scale = requireStage().getUiManager().getScale()
        val offset = timeBar.getMoment().timeZone
        val margin = 2 * scale
        // Edge and width are trimmed by a margin of 2 scale units on each side.
        val firstIconX =  firstIcon.x + firstIcon.width - margin
        val iconWidth = firstIcon.width - margin * 2
        val availableDistance = beforeX - firstIconX
        val count = kotlin.math.floor(availableDistance / (1.5f * iconWidth + iconWidth)).toInt().let {
            if (it > 4) 4 else it
        }
        val iconGap = availableDistance - iconWidth * count
        // With fixedIconList there is no trailing gap, so the last icon's trimmed right edge lands
        // exactly on beforeX.
        val gap = if (fixedIconList) iconGap / count else iconGap / (count + 1)
        val startX = firstIconX + gap
        val forecast = timeBar.getLocation().weather.forecast
        for (i in 0 until count) {
            val x = startX + i * (iconWidth + gap)
            // The bar's time is local, and the zone offset is in hours; example: offset 3
            // subtracts 10,800,000 ms to get GMT.
            val dayTime = (timeBar.xToTime(x)) - (3600_000L * offset).toLong()
            // Positions with no forecast interval are skipped without taking an icon.
            val interval = forecast.findForecastIntervalForGmt(dayTime) ?: continue
            val isNight = timeBar.getLocation().isNightAtGmt(dayTime)
            val icon = obtainIcon()
            icon.setTime(dayTime)
            val weather = interval.weather
            icon.selectWeather(weather, isNight)
            icon.x = x
            icon.y = firstIcon.y
        }
    }

    /**
     * Local midnight at the end of the moment's day, shifted to GMT; example: offset -5 adds five
     * hours.
     */
    private fun getDayEndGmt(): Long {
        val moment = timeBar.getMoment()

        val offset = moment.timeZone
        return moment.getDayStart() + 86400000L - (3600000L * offset).toLong()
    }

    /**
     * min and max are local times; icons are placed from the first interval near min to the one at
     * max.
     */
    private fun layoutIcons(min: Long, max: Long) {
        val scale = requireStage().getUiManager().getScale()
        val now = Clock.now()
        val moment = timeBar.getMoment()
        val offset = moment.timeZone
        val fromTime = TimeUtil.trimToDay(min)
        val liveTime = TimeUtil.localNow(offset)
        val dayEndTime = fromTime + 86400000L
        val dayEndPosition = timeBar.timeToX(dayEndTime - 1000) // one second before midnight, so the position stays within the day
        var prevIcon: WeatherIconControl? = null
        var prevPrevIcon: WeatherIconControl? = null
        var liveWeatherIcon: WeatherIconControl? = null

        // Only the pass that starts on the moment's own day gets the live icon, so the next-day
        // pass never does.
        val isLiveWeather = moment.isLive() && TimeUtil.trimToDay(min) == moment.getDayStart()
        var liveIconX = Float.NaN
        if (isLiveWeather) {
            val icon = obtainLiveIcon()
            icon.setTime(TimeUtil.gmtNow())
            liveWeatherIcon = icon
            val isNight = liveMomentModel.isNight
            icon.selectWeather(liveMomentModel.weather, isNight)
            val x = timeBar.timeToX(liveTime)
            liveIconX = x
            // The live icon is centred on the current time, then nudged left by 2 scale units.
            icon.x = (x - scale * 2 - icon.width / 2f)
            icon.y = (0f)
        }
        val forecast = timeBar.getLocation().weather.forecast
        val list = forecast.forecastIntervals
            // When live, the first interval is looked up half an hour ahead of now.
            val firstIndex = if (isLiveWeather) forecast.findForecastPointIndexForGmt(TimeUtil.gmtNow() + 1800000L)
                else forecast.findForecastPointIndexForGmt(TimeUtil.localToGmt(fromTime, offset))
        var lastIndex = forecast.findForecastPointIndexForGmt(TimeUtil.localToGmt(max, offset))
        val startIndex: Int
        // If only the first lookup fails, start at interval 0; if only the last fails, run to the
        // end of the list; if both fail, startIndex stays -1 and nothing is laid out.
        if (firstIndex == -1 && lastIndex != -1) {
            startIndex = 0
        } else if (firstIndex != -1 && lastIndex == -1) {
            startIndex = firstIndex
            lastIndex = list.size - 1
        } else {
            startIndex = firstIndex
        }
        if (startIndex == -1) return
        // true while the previous icon was shifted to stand next to its neighbour
        var aligned = false

        for (i in startIndex..lastIndex) {
            val interval = list[i]
            val start = interval.start

            val offsetDiff = (3600_000L * offset).toLong()
            val intervalTime = start + offsetDiff
            // This works out to interval.start, the GMT time stored on the icon.
            val intervalDayTime = intervalTime - offsetDiff

            // On the live day, intervals past midnight are pinned one second before it, so they
            // stay at the day's right edge.
            val effectiveTime = if (isLiveWeather && intervalTime >= dayEndTime) dayEndTime - 1000 else intervalTime
            var intervalPosition = timeBar.timeToX(effectiveTime)
            val intervalEnd = interval.end + offsetDiff
            val effectiveEnd = if (isLiveWeather && intervalEnd >= dayEndTime) dayEndTime - 1000 else intervalEnd
            val intervalEndPosition = timeBar.timeToX(effectiveEnd)
            if (intervalPosition < timeBar.getMinX()) {
                intervalPosition = timeBar.getMinX()
            }
            val isNight = timeBar.getLocation().isNightAtGmt(interval.start)
            var icon: WeatherIconControl?
            icon = obtainIcon()
            icon.setTime(intervalDayTime)
            val weather = interval.weather
            icon.selectWeather(weather, isNight)
            // Compared with the icon two steps back, used when an overlap is resolved by dropping
            // this one.
            val sameIcon = prevPrevIcon != null && icon.iconId == prevPrevIcon.iconId
            // An interval icon whose centre falls under the live icon is hidden if it shows the
            // same weather; otherwise it moves to half an hour after now, and an important icon
            // pushes the live icon left to make room, while an importance of 0 makes it sit just
            // right of the live icon.
            if (isLiveWeather && !liveIconX.isNaN()) {
                val liveIcon = checkNotNull(liveWeatherIcon)
                val firstIconEndX = liveIcon.x + liveIcon.width + icon.width / 2f
                if (intervalPosition < firstIconEndX) {
                    if (liveIcon.iconId == icon.iconId) {
                        icon.isVisible = false
                    } else {
                        intervalPosition = timeBar.timeToX(liveTime + 1800000L)
                        if (WeatherIcon.getImportanceIndex(icon.iconId) != 0) {
                            val xx = intervalPosition - icon.width / 2f + 4f * scale
                            if (liveIcon.x + liveIcon.width > xx) {
                                liveIcon.x = (xx - liveIcon.width)
                            }
                        } else {
                            intervalPosition = firstIconEndX
                        }
                    }
                }
            }
            // Icons that would run past the day-end position are hidden.
            if (icon.width + intervalPosition > dayEndPosition + timeBar.getMinX() && icon != liveWeatherIcon) {
                icon.isVisible = false
            }

            // actual layout of an icon
            val x = ((intervalPosition - icon.width / 2f)).toInt().toFloat()
            // x was truncated to a whole pixel by toInt.
            icon.x = x
            icon.y = (2f * scale).toInt().toFloat()
            val iconFirstNeighbour = prevIcon ?: prevPrevIcon
            // Positive means overlap in pixels; example: neighbour at 100 and width 30 with this
            // icon at 120 gives 10.
            val distanceToFirstNeighbour = if (iconFirstNeighbour != null) {
                iconFirstNeighbour.x + iconFirstNeighbour.width - 0f - (icon.x + 0f)
            } else 0f
            val overlaps = distanceToFirstNeighbour > 0f && !overlapAllowed
            // A less important neighbour is hidden. Otherwise this icon is snapped to the
            // neighbour's right edge when the overlap is at most half its width, no snap happened
            // just before, or the neighbour ranks higher; failing that, a repeat of the icon two
            // back is hidden, or the previous icon is hidden instead.
            if (overlaps) {
                checkNotNull(iconFirstNeighbour)
                val iconImportance = WeatherIcon.getImportanceIndex(icon.iconId)
                val otherIconImportance = WeatherIcon.getImportanceIndex(iconFirstNeighbour.iconId)
                if (otherIconImportance < iconImportance) {
                    iconFirstNeighbour.isVisible = false
                    aligned = false
                } else {
                    val iconWidth = icon.width
                    // Zero, so a snapped icon abuts its neighbour exactly.
                    val minAlignDistance = 2f * 0f
                    if (!(distanceToFirstNeighbour > (iconWidth - minAlignDistance) / 2f) || !aligned ||
                        otherIconImportance > iconImportance) {
                        icon.x = iconFirstNeighbour.x + iconFirstNeighbour.width - minAlignDistance
                        aligned = true
                    } else if (sameIcon) {
                        icon.isVisible = false
                        if (prevIcon != null) {
                            // The hidden icon is replaced by the previous one, so the history
                            // shifts without gaining an entry.
                            icon = prevIcon
                            prevIcon = null
                        } else {
                            icon = null
                            aligned = false
                        }
                    } else if (prevIcon != null) {
                        prevIcon.isVisible = false
                        if (icon.x + 0f < iconFirstNeighbour.x + 0f) {
                            icon.x = iconFirstNeighbour.x - 0f
                        } else {
                            aligned = false
                        }
                    } else {
                        aligned = false
                    }
                }
            } else {
                aligned = false
            }
            // A visible previous icon lets the gap before it be filled; otherwise the older icon
            // takes its place as the comparison neighbour.
            if (prevIcon != null && prevIcon.isVisible) {
                placeIconsBefore(prevPrevIcon, prevIcon.x + 0f)
            } else {
                prevIcon = prevPrevIcon
            }
            // Two neighbouring icons with the same id are not both shown; the later one is hidden
            // and dropped.
            if (prevIcon != null && icon != null && icon.isVisible && prevIcon.iconId == icon.iconId
                && !overlapAllowed
            ) {
                icon.isVisible = false
                icon = null
                aligned = false
            }
            // On the last interval, gaps are filled up to the current icon and from it to the
            // interval's end, or from the previous icon to the end when the current one is hidden.
            if (i == lastIndex && prevIcon != null) {
                if (icon != null && icon.isVisible) {
                    placeIconsBefore(prevIcon, icon.x + 0f)
                    val x1 = intervalEndPosition
                    placeIconsBefore(icon, x1, true)
                } else {
                    placeIconsBefore(prevIcon, intervalEndPosition, true)
                }
            }
            prevPrevIcon = prevIcon
            prevIcon = icon
        }
        // Precipitation pairing below relies on children being in x order.
        sortIconsByX()
        updateIconPrecipitation()
        if (TimeConstants.debug) {
            val time = Clock.now() - now
            Log.debug("WeatherLayer.doLayout() ms=$time")
        }
    }

    /**
     * Pairs each visible child with the next visible one; the live icon is never widened as the
     * left member of a pair, but the last visible icon is always widened against the day end.
     */
    private fun updateIconPrecipitation() {
        var prevIcon: WeatherIconControl? = null
        val n = children.size
        for (i in 0 until n) {
            val icon = children[i] as WeatherIconControl
            if (!icon.isVisible) continue
            if (prevIcon != null && prevIcon.name != "icon_live")
                updatePrecipitation(prevIcon, icon)
            prevIcon = icon
        }
        if (prevIcon != null) {
            updatePrecipitation(prevIcon, null)
        }
    }

    /**
     * Reuses the child with the next pooled name or creates one from the small atlas; either way
     * it becomes visible at 0.9 alpha.
     */
    private fun obtainIcon(): WeatherIconControl {
        val name = "icon_$iconIndex"
        iconIndex++
        val result = getChildByNameOrNull(name) as WeatherIconControl?
        val icon: WeatherIconControl
        if (result == null) {
            icon = WeatherIconControl(iconAtlas.requireAtlas())
            icon.name = name
            addChild(icon)
        } else {
            icon = result
        }
        icon.isVisible = true
        icon.alpha = 0.9f
        return icon
    }

    /**
     * There is a single live icon, drawn from the large atlas at full alpha.
     */
    private fun obtainLiveIcon(): WeatherIconControl {
        val name = "icon_live"
        val result = getChildByNameOrNull("icon_live") as WeatherIconControl?
        val icon: WeatherIconControl
        if (result == null) {
            icon = WeatherIconControl(largeIconAtlas.requireAtlas())
            icon.name = name
            addChild(icon)
        } else {
            icon = result
        }
        icon.alpha = 1f
        icon.isVisible = true
        return icon
    }

    /**
     * For each visible child, walks back and swaps it with every earlier visible sibling whose x
     * is larger; hidden children are only moved when swapped over.
     */
    private fun sortIconsByX(){
        children.forEachIndexed { index, icon ->
            var current = index
            if (icon.isVisible && current != 0) {
                for (i in current - 1 downTo 0) {
                    val sibling = children[i]
                    if(sibling.isVisible && icon.x < sibling.x) {
                        children[i] = icon
                        children[current] = sibling
                        current = i
                    }
                }
            }
        }
    }
    /**
     * Marks the layer invalid so doLayout runs again.
     */
    fun requestRedraw() {
        redrawRequested = true
        invalidate()
    }


    override fun doDispose() {
        iconAtlas.dispose()
        largeIconAtlas.dispose()
    }

    /**
     * The live moment model is created here, so its listener and debug weather are set on a fresh
     * model each time the layer joins a stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.getLocation().onChange.add(locationDeltaListener)
        liveMomentModel = MomentModel(timeBar.getLocation(), "WeatherLayer")
        liveMomentModel.weather.onChange.add(weatherChangeListener)
        liveMomentModel.isEnabled = true
        liveMomentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        requestRedraw()
    }

    /**
     * Listeners are removed before the live model is disposed, mirroring doStageAdded.
     */
    override fun doStageRemoved() {
        timeBar.getLocation().onChange.remove(locationDeltaListener)
        liveMomentModel.weather.onChange.remove(weatherChangeListener)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    override fun doLayout() {
        val moment = timeBar.getMoment()
        val isLive = moment.isLive()
        redrawRequested = false
        val scale = requireStage().getUiManager().getScale()
        val now = moment.getDayStart()

        // reset icons visibility
        val n = children.size
        // Every pooled icon starts hidden; only those placed by this layout become visible again.
        for (i in 0 until n) {
            (children[i] as WeatherIconControl).isVisible = false
        }

        val weatherHeight = 25 * scale
        height = (weatherHeight)

        iconIndex = 0
        // When live, icons start from the local current time rather than the start of the day.
        val iconTime = if (isLive) TimeUtil.localNow(moment.timeZone) else now

        val endOfDay = now + 86400000L
        layoutIcons(iconTime, endOfDay)
        // The next-day pass continues the icon counter, so it takes new names instead of
        // overwriting the first pass.
        if (timeBar.isNextDayVisible() && isLive) {
            layoutIcons(endOfDay, timeBar.xToTime(width))
        }
        // In right-to-left locales positions are mirrored across the layer width, once, after
        // the passes.
        if (LocaleInfo.isRtl) {
            // Example: width 300, icon x 20 and width 30 mirror to x 250.
            for (icon in children) if (icon.isVisible) icon.x = width - icon.x - (icon as WeatherIconControl).width
        }
    }

}
