/*
 * Shows the screen that sends the user to the store listing for this app. Tapping the update
 * button shrinks it to 0.9 scale over 75 ms and grows it back to 1.0 over 75 ms. Only when this
 * second animation ends does it open the market details page for the package.
 */
package com.galdaza.yiim.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.scaleXY
import kotlinx.android.synthetic.main.activity_ood.*

class CheckVersionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ood)

        update?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.let {
                    // The two animations are chained through end actions, so the store opens about
                    // 150 ms after the tap, once the button is back to full size.
                    scaleXY(it.animate(), 0.9f)
                        .setDuration(75)
                        .withEndAction {
                            scaleXY(it.animate(), 1.0f)
                                .setDuration(75)
                                .withEndAction {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.galdaza.yiim")
                                    )
                                    // The intent is started from the application context, not from
                                    // an activity, so the new-task flag is required.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    try {
                                        applicationContext.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        // No app store on the device to open the link
                                        e.printStackTrace()
                                    }
                                }
                        }
                }
            }
        })

    }

}
