package util

import java.io.PrintWriter
import java.io.StringWriter

/** The app's log: one line a message on standard error; debug lines only with the debug flag. */
object Log {
    /**
     * Every level writes through this, so replacing it redirects all log lines.
     */
    var out: (String) -> Unit = { System.err.println(it) }

    fun info(message: String) = out("I $message")

    fun warning(message: String) = out("W $message")

    fun error(message: String) = out("E $message")

    fun debug(message: String) {
        if (core.TimeConstants.debug) out("D $message")
    }

    fun stackTraceOf(e: Throwable, full: Boolean): String {
        // Without full, only the exception's toString is returned, with no stack trace.
        if (!full) return e.toString()
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
