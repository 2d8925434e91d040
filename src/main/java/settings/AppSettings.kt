package settings

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, kept in its shared preferences "settings". */
class AppSettings private constructor(private val preferences: SharedPreferences) {
    /** Whether the app runs in a window rather than full screen. */
    fun isWindowMode(): Boolean = preferences.getBoolean(WINDOW_MODE, false)

    companion object {
        const val WINDOW_MODE = "window_mode"
        // Null until init runs.
        private var instance: AppSettings? = null

        fun init(context: Context) {
            // Each call replaces the instance with a new one over the same preferences.
            instance = AppSettings(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
        }

        // Throws if init has not run yet.
        fun getInstance(): AppSettings = instance ?: throw IllegalStateException("AppSettings.init() first")
    }
}
