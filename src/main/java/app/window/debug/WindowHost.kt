package app.window.debug

import android.content.Context
import androidx.fragment.app.Fragment

/** A debug window: its context and the fragment that holds it. */
class WindowHost(val context: Context, val fragment: Fragment)
