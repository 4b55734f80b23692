/*
 * Launches SplashActivity under Robolectric against the local API server and checks where it
 * leads: a maintenance dialog that closes the app, the out-of-date screen, sign-in, onboarding or
 * the main screen. Each test first sets the server's store or the session, then compares the class
 * of the activity that startApp answers.
 */
package com.galdaza.yiim

import android.view.View
import com.galdaza.yiim.activities.CheckVersionActivity
import com.galdaza.yiim.activities.LoginActivity
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.OnBoardingActivity
import com.galdaza.yiim.activities.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: SplashActivity asks the server for maintenance and the version, then routes by the session (issue 8). */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * The server's store lives for the whole test JVM, so maintenance and the refused version are
     * undone after every test.
     */
    @After
    fun serverBackToNormal() {
        LocalApi.store.setMaintenance(false)
        LocalApi.store.setVersionAccepted("3.1.0", true)
    }

    @Test
    fun maintenanceShowsTheDialogWhoseButtonClosesTheApp() {
        LocalApi.store.setMaintenance(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_validate).performClick()

        // The dialog's button finishes the splash screen and starts no other activity.
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun refusedVersionOpensTheOutOfDateScreen() {
        LocalApi.store.setVersionAccepted("3.1.0", false)
        assertEquals(CheckVersionActivity::class.java, startApp().javaClass)
    }

    @Test
    fun noTokenGoesToSignIn() {
        assertEquals(LoginActivity::class.java, startApp().javaClass)
    }

    @Test
    fun tokenWithoutOnboardingGoesToOnboarding() {
        // With no username, signIn keeps only the token and skips Session.signIn, unlike the
        // main-screen case below.
        signIn("startup-new-user")
        assertEquals(OnBoardingActivity::class.java, startApp().javaClass)
    }

    @Test
    fun onboardedUserGoesToMain() {
        signIn("startup-main-user", "startupmain")
        assertEquals(MainActivity::class.java, startApp().javaClass)
    }
}
