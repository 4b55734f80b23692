/*
 * Base activity that restarts the app when a Token with a null token is posted on RxBus while it
 * is started. It also offers display measurements, status bar styling, error toasts and keyboard
 * hiding to subclasses. The bus subscription is made in onStart and disposed in onStop, so signals
 * sent while the activity is stopped are not seen.
 */
package com.galdaza.yiim.utils.base

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galdaza.yiim.R
import com.galdaza.yiim.model.Token
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus

import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity() {

    private var deconnectionDisposable: Disposable? = null

    override fun onStart() {
        super.onStart()

        // Each start creates a new subscription; onStop must dispose it, or the stopped activity
        // would keep reacting and restarting the app.
        deconnectionDisposable = RxBus.listen(Token::class.java).subscribe {
            if (it.token == null)
                ActivityUtils.restartApp(this)
        }
    }

    override fun onStop() {
        deconnectionDisposable?.dispose()
        super.onStop()
    }

    protected fun getActionBarSize(): Int {
        // getDimensionPixelSize falls back to -1 when the theme defines no action bar size, so
        // callers can receive -1.
        val array = obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.actionBarSize))
        val size = array.getDimensionPixelSize(0, -1)
        array.recycle()
        return size
    }

    fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getStatusBarHeight(): Int {
        var result = 0
        // Returns 0 when the platform has no status_bar_height dimension.
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = this.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun animate(view: View, idAnim: Int) {
        view.startAnimation(AnimationUtils.loadAnimation(this, idAnim))
    }

    /**
     * The color argument is a color resource id. The light flag is only added, never cleared, so
     * passing false leaves an earlier light status bar unchanged.
     */
    fun setUpStatusBar(view: View, color: Int, light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && light)
            view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.statusBarColor = ContextCompat.getColor(this, color)
    }

    /**
     * The color string goes to Color.parseColor, which throws IllegalArgumentException for text it
     * cannot parse, such as a missing '#'.
     */
    fun setUpStatusBarColor(color: String) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color)
        }

    }

    /**
     * Posts to the UI thread, so background callbacks may call it; an empty message shows the
     * generic error_occured text instead.
     */
    fun errorOccured(error: String) {
        runOnUiThread {
            val msg: String = if (error.isEmpty()) {
                getString(R.string.error_occured)
            } else {
                error
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }


    fun closeKeyboard(v: View) {
        // The view only supplies the window token; any view in the focused window works.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

}
