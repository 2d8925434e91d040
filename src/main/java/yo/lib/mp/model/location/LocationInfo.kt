package yo.lib.mp.model.location

/** A location's fixed facts: its name and time zone (hours from GMT). */
class LocationInfo(val name: String, var timeZone: Float)
