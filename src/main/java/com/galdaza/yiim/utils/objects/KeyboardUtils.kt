package com.galdaza.yiim.utils.objects

import android.app.Activity
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard is open: the window's visible frame is then shorter than the
 * root view by more than [KEYBOARD_MIN_HEIGHT_DP].
 */
object KeyboardUtils {

    private const val KEYBOARD_MIN_HEIGHT_DP = 100f

    fun isKeyboardVisible(activity: Activity): Boolean {
        val root = activity.findViewById<View>(android.R.id.content)?.rootView ?: return false
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, KEYBOARD_MIN_HEIGHT_DP, root.resources.displayMetrics)
        return root.height - visible.height() > minHeight
    }

    /**
     * Calls [listener] each time the keyboard opens or closes in [activity], for as long as its
     * views exist.
     */
    fun registerEventListener(activity: Activity, listener: VisibilityListener) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private var wasVisible = isKeyboardVisible(activity)

            override fun onGlobalLayout() {
                val isVisible = isKeyboardVisible(activity)
                if (isVisible != wasVisible) {
                    wasVisible = isVisible
                    listener.onVisibilityChanged(isVisible)
                }
            }
        })
    }

    interface VisibilityListener {
        fun onVisibilityChanged(isKeyboardVisible: Boolean)
    }
}
