package route

import geom.Vector2
import java.util.PriorityQueue

/**
 * The routes that actors walk: nodes joined by edges. A route is the shortest chain of nodes
 * between two, read from a route file: "node <id> <x> <z> <surface>", "edge <id> <id>".
 */
class RouteFinder(lines: List<String>) {
    private val nodes = HashMap<Int, Node>()
    private val edges = HashMap<Int, MutableList<Int>>()

    init {
        for (line in lines) {
            // Fields split on any run of whitespace. Lines whose first word is neither node nor
            // edge are skipped. Too few fields or a bad number throws.
            val f = line.trim().split(Regex("\\s+"))
            when (f[0]) {
                "node" -> nodes[f[1].toInt()] = Node(f[1].toInt(), Vector2(f[2].toFloat(), f[3].toFloat()), f[4].toInt())
                "edge" -> {
                    // Each edge is stored in both directions, so routes run either way. A repeated
                    // edge line adds the neighbour again.
                    edges.getOrPut(f[1].toInt()) { ArrayList() }.add(f[2].toInt())
                    edges.getOrPut(f[2].toInt()) { ArrayList() }.add(f[1].toInt())
                }
            }
        }
    }

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("no route node $id")

    /** The node nearest to the place, among the candidates. */
    fun findNearestNode(position: Vector2, candidates: Collection<Int> = nodes.keys): Int =
        candidates.minBy { getNode(it).position.sub(position).length() }

    /** The nodes from the node nearest the place to the target, both included. */
    fun findRouteFrom(position: Vector2, to: Int): List<Int> = findRoute(findNearestNode(position), to)

    /** The shortest chain of nodes from one node to another, both included; none from a node to itself. */
    fun findRoute(from: Int, to: Int): List<Int> {
        val distance = HashMap<Int, Float>()
        val previous = HashMap<Int, Int>()
        // The queue is ordered by distance so far. Outdated entries stay in the queue and are
        // skipped when polled.
        val queue = PriorityQueue<Pair<Float, Int>>(compareBy { it.first })
        distance[from] = 0f
        queue.add(0f to from)
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            // Once the target is polled its distance is final, so the search can stop.
            if (n == to) break
            // A node polled again with a longer distance has already been settled.
            if (d > distance.getValue(n)) continue
            for (m in edges[n].orEmpty()) {
                // An edge's length is the straight-line distance between its two nodes.
                val dm = d + getNode(m).position.sub(getNode(n).position).length()
                if (dm < (distance[m] ?: Float.MAX_VALUE)) {
                    distance[m] = dm
                    previous[m] = n
                    queue.add(dm to m)
                }
            }
        }
        // Both from == to and an unreachable target give an empty list.
        if (to == from || to !in previous) return emptyList()
        val route = ArrayList<Int>()
        // This walks back through previous to from, which never gets an entry, adding each node at
        // the front.
        var n: Int? = to
        while (n != null) {
            route.add(0, n)
            n = previous[n]
        }
        return route
    }

    /** The point of the route's edges nearest to the place. */
    fun nearestPoint(position: Vector2): Vector2 {
        // Starting from the nearest node means a point is returned even when there are no edges.
        var best = getNode(findNearestNode(position)).position
        // Each edge is visited twice, once from each end. Both visits give the same point.
        for ((a, list) in edges) {
            for (b in list) {
                val pa = getNode(a).position
                val ab = getNode(b).position.sub(pa)
                // The projection is kept within the segment. Example: a (0,0), b (10,0) and place
                // (4,3) give t 0.4 and point (4,0).
                val t = (position.sub(pa).dot(ab) / ab.dot(ab)).coerceIn(0f, 1f)
                val p = pa.add(ab.mul(t))
                if (p.sub(position).length() < best.sub(position).length()) best = p
            }
        }
        return best
    }

    companion object {
        /** The route file among the app's resources. */
        fun load(resource: String): RouteFinder {
            // The resource is looked up through the class loader, so the path starts at the
            // resources root.
            val stream = RouteFinder::class.java.classLoader.getResourceAsStream(resource)
                ?: throw IllegalArgumentException("no route $resource")
            // A line counts as a comment only when # is its very first character.
            return RouteFinder(stream.bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") })
        }
    }
}
