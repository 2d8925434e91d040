// Stand-in for the engine library's error: an id and a message.
package rs.lib.mp

class RsError(val id: String, message: String) : Exception(message) {
    override fun toString(): String = "RsError($id, $message)"
}
