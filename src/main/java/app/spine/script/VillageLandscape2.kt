package app.spine.script

import yo.lib.mp.gl.landscape.core.Landscape

/** The village landscape. */
class VillageLandscape2 : Landscape()
