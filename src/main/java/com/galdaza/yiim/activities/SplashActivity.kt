/*
 * Routes the app on startup by chaining two server checks: maintenance first, then the app
 * version, which is checked only when maintenance reports false. A true or null maintenance result
 * shows the maintenance dialog, and closing it finishes this activity. A refused version opens the
 * out-of-date screen, while a failure at either step falls through to launch(). launch() applies
 * the saved night mode and opens onboarding, the main screen or login.
 */
package com.galdaza.yiim.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.galdaza.yiim.R
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.prefs.Session

class SplashActivity : AppCompatActivity(), DialogHelper.Companion.OnMaintenanceListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Counts every onCreate, including recreations of this activity.
        Session.numberOfLaunch += 1

        ServiceGenerator.checkMaintenance(object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
            override fun succeed(result: Boolean?) {
                runOnUiThread {
                    // Only an explicit false moves on; true or null is treated as maintenance.
                    if (result != null && !result) {
                        // This fixed version string is what is sent for the version check.
                        ServiceGenerator.checkVersion("3.1.0", object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                            override fun succeed(result: Boolean?) {
                                runOnUiThread {
                                    // An accepted version goes on to launch(); a refused one opens
                                    // the out-of-date screen. A failed check still goes on to launch().
                                    if (result != null && result)
                                        launch()
                                    else {
                                        startActivity(Intent(this@SplashActivity, CheckVersionActivity::class.java))
                                        finish()
                                    }
                                }
                            }
                            override fun failed() {
                                launch()
                            }
                        })
                    } else {
                        launchMaintenanceActivity()
                    }
                }
            }

            // A network failure on the maintenance check does not block entry to the app.
            override fun failed() {
                launch()
            }
        })

    }

    /**
     * Callback from the maintenance dialog; finishing here ends the startup flow.
     */
    override fun onClick() {
        finish()
    }

    internal fun launchMaintenanceActivity() {
        DialogHelper.showMaintenanceDialog(this, this)
    }

    /**
     * The night mode is set before the next activity starts, so that activity opens in the stored
     * theme. A token with onboarding done leads to MainActivity, which is given this activity's
     * intent extras; a token without onboarding leads to onboarding; no token leads to login.
     * finish() keeps the splash out of the back stack.
     */
    internal fun launch() {
        if (Session.isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        if (Session.token != null) {
            if (!Session.isOnBoardingPass)
                startActivity(Intent(this, OnBoardingActivity::class.java))
            else
                startActivity(Intent(this, MainActivity::class.java).putExtras(intent))
        } else
            startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
