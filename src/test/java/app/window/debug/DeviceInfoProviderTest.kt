/*
 * Checks the device info text that the debug window activity shows under Robolectric. One case
 * keeps the default phone setup. Another sets up a television through resource qualifiers, the
 * leanback feature, the television UI mode, the window-mode preference and accessibility off. Each
 * check builds a fresh activity through shown(), so every setting must be applied before that
 * call. A last case expects IllegalStateException from both getters of a provider whose fragment
 * was never attached.
 */
package app.window.debug

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityManager
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class DeviceInfoProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds, sets up and reads a new activity on each call, so it picks up the shadows and
     * preferences set just before.
     */
    private fun shown(): String = Robolectric.buildActivity(DebugWindowActivity::class.java).setup().get().text.text.toString()

    private fun setAccessibility(on: Boolean) {
        shadowOf(app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).setEnabled(on)
    }

    @Test
    fun phone() {
        setAccessibility(true)
        // Robolectric's default screen gives layout size 2 (normal) and mode type 0 (undefined).
        assertEquals(
            "screenLayoutSize=2\nDeviceProfile.isTv=false\nRsAndroidUtil.isTv=false\nuiModeManager.currentModeType=0\nstatusSuffix=\" SD\"",
            shown()
        )
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-xlarge-land-television-mdpi")
    fun televisionInWindowModeWithoutAccessibility() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(AppSettings.WINDOW_MODE, true).commit()
        setAccessibility(false)
        // Size 4 is xlarge, from the qualifiers, and mode type 4 is television. Window mode on and
        // accessibility off change the suffix from the phone's.
        assertEquals(
            "screenLayoutSize=4\nDeviceProfile.isTv=true\nRsAndroidUtil.isTv=true\nuiModeManager.currentModeType=4\nstatusSuffix=\" !t w\"",
            shown()
        )
    }

    @Test
    fun failsWhenTheFragmentIsNotAttached() {
        val activity = Robolectric.buildActivity(DebugWindowActivity::class.java).setup().get()
        // The new Fragment is never added to the activity, so it is unattached.
        val provider = DeviceInfoProvider(WindowHost(activity, Fragment()))
        for (call in listOf({ provider.getDeviceInfo() }, { provider.getStatusSuffix() })) {
            try {
                call()
                // Reached only when the call returns normally, which fails the test. Only
                // IllegalStateException is caught, so any other exception also fails it.
                throw AssertionError("no IllegalStateException")
            } catch (e: IllegalStateException) {
            }
        }
    }
}
