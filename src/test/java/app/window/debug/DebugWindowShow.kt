package app.window.debug

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings

/**
 * Runs the debug window under Robolectric and prints what it shows (README). Settings come from
 * system properties: window.tv (a television: its qualifiers, UI mode and leanback feature),
 * window.qualifiers (Robolectric's, for other screens), window.windowMode and
 * window.accessibility (true or false).
 */
@RunWith(RobolectricTestRunner::class)
class DebugWindowShow {
    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        val tv = System.getProperty("window.tv") == "true"
        (System.getProperty("window.qualifiers") ?: "w1920dp-h1080dp-xlarge-land-television-mdpi".takeIf { tv })?.let { RuntimeEnvironment.setQualifiers(it) }
        // Set even when false, so every run states the leanback feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        if (tv) shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putBoolean(AppSettings.WINDOW_MODE, System.getProperty("window.windowMode") == "true").commit()
        shadowOf(app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
            .setEnabled(System.getProperty("window.accessibility") != "false")
        val activity = Robolectric.buildActivity(DebugWindowActivity::class.java).setup().get()
        println("== debug window")
        println(activity.text.text)
    }
}
