package util

/** Collects keyed details, then reports an error with them to the log and forgets them. */
object ErrorReporter {
    private val details = LinkedHashMap<String, String?>()

    fun addString(key: String, value: String?) {
        // A repeated key replaces the value but keeps the key's first position in the report.
        details[key] = value
    }

    fun addBoolean(key: String, value: Boolean) {
        details[key] = value.toString()
    }

    fun addInt(key: String, value: Int) {
        details[key] = value.toString()
    }

    fun report(e: Throwable) {
        Log.error("report: $e " + details.entries.joinToString(", ") { it.key + "=" + it.value })
        // Details are cleared after each report, so each set serves one report only.
        details.clear()
    }
}
