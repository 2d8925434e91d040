/*
 * Names the default font: the generic sans-serif family.
 */
package platform

object Platform {
    fun defaultFont(): String = "sans-serif"
}
