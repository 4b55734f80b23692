package com.galdaza.yiim

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdaza.yiim.activities.LoginActivity
import com.galdaza.yiim.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as a phone makes it: the application from the manifest, then the launcher activity, following the
 * activities that each one starts; prints the screen the user lands on (README: "Start the app").
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshInstallLandsOnSignIn() {
        val screen = startApp()
        println("Landed on ${screen.javaClass.simpleName}: " + visibleTexts(screen.window.decorView))
        assertEquals(LoginActivity::class.java, screen.javaClass)
    }
}

/** Starts SplashActivity and follows each activity it starts until one stays open; returns that one. */
fun startApp(intent: Intent? = null): Activity {
    LocalApi.store
    var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    repeat(5) {
        val current = activity
        if (!settles(3_000) { current.isFinishing && shadowOf(current).peekNextStartedActivity() != null }) return current
        val next = shadowOf(current).nextStartedActivity
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }
    return activity
}

/** The texts a person sees on [view]'s screen. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
