package app.glow

/** What pulsing glows follow: the time, the pulse period and the glow's bounds and step. */
interface PulsingGlowHost {
    /** The time in ms; 0 when there is none yet. */
    val time: Long
    /**
     * The pulse period in ms, the same unit as time; 2000 gives a 2 s pulse.
     */
    val period: Float
    /** How far each update() moves toward the next recompute, which comes at 1. */
    val updateStep: Float
    /** The wave value below which the glow is off. */
    val threshold: Float
    val maxIntensity: Float
    /** The fixed white tint of a glow child. */
    val glowIntensity: Float
}
