package util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object RsAndroidUtil {
    /** A television by its UI mode. */
    fun isTv(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /** A standard-definition screen: under 720 pixels on its short side. */
    fun isSd(activity: Activity): Boolean {
        val metrics = activity.resources.displayMetrics
        // The short side decides, so rotation does not change the result. 1280x720 is not SD.
        return minOf(metrics.widthPixels, metrics.heightPixels) < 720
    }
}
