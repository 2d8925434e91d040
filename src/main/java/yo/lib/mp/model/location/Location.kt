package yo.lib.mp.model.location

/** The location that the app shows. */
class Location(var info: LocationInfo)
