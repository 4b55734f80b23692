/*
 * Plays the wizz effect on the UserActivity's base layout and then sends the wizz. Three 150 ms
 * steps scale the layout to 1.2, 1.3 and 1.4, and each step starts from the previous step's end
 * action, so they run in sequence. After the last step the device vibrates with 1000, a shake
 * animation starts and the layout scales back to 1 over 1000 ms. Only when that ends is the
 * analytics event logged, the request sent and isWizzable set back to true, which allows the next
 * wizz.
 */
package com.galdaza.yiim.activities

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.galdaza.yiim.R
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.Vibrator

class WizzAnimationRunnable(private val activity: UserActivity, private val userId: String) : Runnable {
    override fun run() {
        activity.findViewById<FrameLayout>(R.id.base_layout).animate()
                .scaleXY(1.2f).setDuration(150)
                .withEndAction {
                    activity.findViewById<FrameLayout>(R.id.base_layout).animate()
                            .scaleXY(1.3f).setDuration(150)
                            .withEndAction {
                                activity.findViewById<FrameLayout>(R.id.base_layout).animate()
                                        .scaleXY(1.4f).setDuration(150)
                                        .withEndAction {
                                            Vibrator.vibrate(1000)
                                            // The shake runs as a view Animation alongside the
                                            // property animation that scales back to 1.
                                            activity.findViewById<FrameLayout>(R.id.base_layout).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake))
                                            activity.findViewById<FrameLayout>(R.id.base_layout).animate()
                                                    .scaleXY(1f).setDuration(1000)
                                                    .withEndAction {
                                                        Answers.getInstance().logCustom(CustomEvent("[WIZZ] From users profile"))
                                                        ServiceGenerator.wizz(ServiceGenerator.header, userId, null)
                                                        activity.isWizzable = true
                                                    }
                                        }
                            }
                }
    }
}
