/*
 * Checks the host's open command. It loads a landscape by id and logs its load time. On an unknown
 * id it disposes the current landscape, logs the miss and opens the village landscape in its
 * place, swapping the containers under the root.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import util.Log

class HostTest {
    @Test
    fun opensLandscapeByIdAndFallsBackToVillage() {
        val logged = ArrayList<String>()
        // Log output is captured so the test can look for the load-time and not-found messages.
        Log.out = { logged.add(it) }
        val printed = ArrayList<String>()
        val host = Host { printed.add(it) }
        host.execute("open $NORVINIX_ID")
        val landscape = host.landscape!!
        assertEquals(NORVINIX_ID, landscape.info.id)
        assertEquals("Norvinix", landscape.info.manifest.name)
        assertTrue(landscape.initTask.isSuccess)
        assertTrue(logged.any { it.contains("\"Norvinix\" landscape load time") })

        host.execute("open no.such.landscape")
        assertTrue(landscape.isDisposed)
        assertTrue(logged.any { it.contains("landscape not found, id=no.such.landscape") })
        assertEquals(VILLAGE_ID, host.landscape!!.info.id)
        assertTrue(host.root.children.contains(host.landscape!!.view.container))
        // The old landscape must also be gone from the root, not only disposed.
        assertFalse(host.root.children.contains(landscape.view.container))
    }
}
