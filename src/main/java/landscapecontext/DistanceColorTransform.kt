package landscapecontext

/**
 * How much daylight the moment's local time has: 0 at night, 1 by day, with dawn from 5 to 8
 * and dusk from 17 to 20.
 */
fun LandscapeContext.daylight(): Float {
    // floorMod keeps times before the epoch within one day. For example, 06:30 gives 6.5, and
    // daylight is 0.5.
    val hour = Math.floorMod(moment.getLocalTime(), 86400000L) / 3600000f
    return when {
        hour < 5f || hour >= 20f -> 0f
        hour < 8f -> (hour - 5f) / 3f
        hour < 17f -> 1f
        else -> (20f - hour) / 3f
    }
}

/**
 * Fills a colour transform (r, g, b, a multipliers, then offsets) for an object at the distance:
 * darker at night, hazier far away; the "light" channel gives window lights full alpha at night
 * and none by day; "snow" stays brighter than the ground at night.
 */
fun LandscapeContext.computeDistanceColorTransform(ct: FloatArray, distance: Float, channel: String = "ground") {
    val day = daylight()
    if (channel == "light") {
        ct.fill(1f, 0, 4)
        ct.fill(0f, 4, 8)
        // Window lights get alpha 1 at night and 0 by day.
        ct[3] = 1f - day
        return
    }
    // For example, a distance of 0 gives 0, a distance of 2000 gives 0.5, and far away it
    // approaches 1.
    val haze = distance / (distance + 2000f)
    val night = if (channel == "snow") 0.45f else 0.25f
    // For example, ground at night at distance 0 gives 0.25, and at noon it gives 1.
    val m = (night + (1f - night) * day) * (1f - haze)
    ct[0] = m
    ct[1] = m
    ct[2] = m + (1f - m) * haze * 0.2f
    ct[3] = 1f
    ct[4] = 120f * haze * day
    ct[5] = 160f * haze * day
    ct[6] = 220f * haze * day
    ct[7] = 0f
}
