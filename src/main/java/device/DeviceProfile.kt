package device

import android.content.Context
import android.content.pm.PackageManager

/** What kind of device the app runs on, from its system features. */
object DeviceProfile {
    /** A television: the device has the leanback feature. */
    var isTv = false
        private set

    /**
     * isTv stays false until this runs, so call it before anything reads isTv.
     */
    fun init(context: Context) {
        isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}
