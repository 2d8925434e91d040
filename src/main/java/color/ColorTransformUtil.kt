package color

/** Helpers on colour transform arrays (r, g, b, a multipliers, then offsets). */
object ColorTransformUtil {
    /** Moves the colours toward an RGB colour by intensity: 0 leaves them, 1 paints them over. */
    fun tint(ct: FloatArray, color: Int, intensity: Float) {
        for (i in 0..2) {
            ct[i] = 1f - intensity
            // For i = 0, 1, 2 the shifts are 16, 8, 0, taking red, green and blue from 0xRRGGBB;
            // the alpha entries 3 and 7 are left unchanged. Example: intensity 0.5 and 0xff0000
            // give ct[0] = 0.5 and ct[4] = 127.5.
            ct[i + 4] = intensity * (color shr (16 - 8 * i) and 0xff)
        }
    }
}
