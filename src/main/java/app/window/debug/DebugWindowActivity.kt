package app.window.debug

import accessibility.AccessibilityHelper
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import device.DeviceProfile
import settings.AppSettings

/** The debug window: an activity that hosts the window's fragment and shows the device info and status suffix. */
class DebugWindowActivity : FragmentActivity() {
    lateinit var text: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.init(this)
        AccessibilityHelper.init(this)
        DeviceProfile.init(this)
        val fragment = Fragment()
        // commitNow adds the fragment at once, before WindowHost receives it.
        supportFragmentManager.beginTransaction().add(fragment, "debug").commitNow()
        val provider = DeviceInfoProvider(WindowHost(this, fragment))
        text = TextView(this)
        // The suffix is quoted so that an empty or blank suffix is still visible.
        text.text = provider.getDeviceInfo() + "statusSuffix=\"" + provider.getStatusSuffix() + "\""
        // Set on the window itself: the activity's own setContentView would tag the view tree
        // with androidx ids that only an Android build generates.
        window.setContentView(text)
    }
}
