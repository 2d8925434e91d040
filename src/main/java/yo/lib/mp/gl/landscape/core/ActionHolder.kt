/*
 * Holds a replaceable no-argument callback that does nothing until it is reassigned.
 */
package yo.lib.mp.gl.landscape.core

class ActionHolder {
    var action: () -> Unit = {}
}
