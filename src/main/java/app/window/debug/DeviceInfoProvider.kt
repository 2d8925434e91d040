/*
 * Builds debug text for a window host: a newline-separated report of the screen size class, two TV
 * checks and the UI mode type, plus a short status suffix of space-prefixed flags. Both read the
 * activity through the host's fragment.
 */
package app.window.debug

import accessibility.AccessibilityHelper
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import device.DeviceProfile
import info.InfoProviderBase
import settings.AppSettings
import util.RsAndroidUtil

class DeviceInfoProvider(private val window: WindowHost) : InfoProviderBase(window) {
    override fun getDeviceInfo(): String? {
        var res = ""
        // Masking keeps only the size bits of screenLayout, so the number is the size class
        // constant.
        res += "screenLayoutSize=" + (getActivity().resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) + "\n"
        res += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
        res += "RsAndroidUtil.isTv=" + RsAndroidUtil.isTv(window.context) + "\n"
        val uiModeManager = window.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        res += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
        return res
    }

    override fun getStatusSuffix(): String? {
        var res = ""
        if (RsAndroidUtil.isSd(getActivity())) res += " SD"
        // Short-circuit means the manager is read only when isAvailable() is true.
        if (!AccessibilityHelper.isAvailable() || !AccessibilityHelper.manager.isEnabled) res += " !t"
        if (AppSettings.Companion.getInstance().isWindowMode()) res += " w"
        return res
    }

    private fun getActivity(): Activity {
        // requireActivity() throws IllegalStateException if the fragment is not attached.
        return window.fragment.requireActivity()
    }
}
