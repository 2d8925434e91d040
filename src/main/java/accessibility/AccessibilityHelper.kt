/*
 * Keeps the accessibility manager that init looks up from a context. isAvailable tells whether one
 * was found, and manager throws IllegalStateException before init or when the lookup gave null.
 */
package accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

/** The system's accessibility manager, where the device has one. */
object AccessibilityHelper {
    private var accessibilityManager: AccessibilityManager? = null

    fun init(context: Context) {
        accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
    }

    fun isAvailable(): Boolean = accessibilityManager != null

    val manager: AccessibilityManager
        get() = accessibilityManager ?: throw IllegalStateException("accessibility is not available")
}
