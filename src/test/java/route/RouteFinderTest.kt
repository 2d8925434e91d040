/*
 * Checks route finding on a small graph, given as node lines (id, x, y and a fourth value) and
 * edge lines. It also checks that a bundled village route reaches every node from node 2.
 */
package route

import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import terrain.surfaceTypeAt

class RouteFinderTest {
    private val finder = RouteFinder(
        listOf(
            "node 0 0 0 0", "node 1 100 0 0", "node 2 200 0 0", "node 3 100 100 2", "node 4 500 500 0",
            "edge 0 1", "edge 1 2", "edge 0 3", "edge 3 2",
        )
    )

    @Test
    fun shortestRoutesAndNearestPlaces() {
        assertEquals(listOf(0, 1, 2), finder.findRoute(0, 2))
        // The route starts from node 2, the node nearest (190, 10).
        assertEquals(listOf(2, 1, 0), finder.findRouteFrom(Vector2(190f, 10f), 0))
        // Node 4 has no edges, so it has no route. A route from a node to itself is empty too.
        assertEquals(emptyList<Int>(), finder.findRoute(0, 4))
        assertEquals(emptyList<Int>(), finder.findRoute(1, 1))
        assertEquals(3, finder.findNearestNode(Vector2(90f, 90f), listOf(3, 4)))
        // The point is projected onto the edge 0–1, which lies along y = 0.
        assertEquals(Vector2(50f, 0f), finder.nearestPoint(Vector2(50f, -20f)))
        assertEquals(2, finder.surfaceTypeAt(Vector2(100f, 95f)))
        assertEquals(0, finder.surfaceTypeAt(Vector2(100f, 5f)))
    }

    @Test
    fun villageRouteJoinsAllNodes() {
        val village = RouteFinder.load("landscape/village2/route.txt")
        assertTrue(((0..32) - 2).all { village.findRoute(2, it).let { r -> r.first() == 2 && r.last() == it } })
    }
}
