package terrain

import geom.Vector2
import route.RouteFinder

/** The surface at a place: that of the route's nearest node (0 ground, 2 water). */
fun RouteFinder.surfaceTypeAt(position: Vector2): Int = getNode(findNearestNode(position)).surfaceType
