/*
 * Onboarding step with one button that leads to the next page. In onViewCreated the button gets a
 * click handler. The handler plays the bounce_small animation, then calls the listener's nextPage
 * 200 ms later. The page change is posted with a delay instead of being made at once, so the
 * bounce has started before the listener moves on.
 */
package com.galdaza.yiim.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener

class OnBoardingShowFriendsFragment : BaseFragment() {

    companion object {
        fun newInstance(
            onBoardingListener: OnBoardingListener
        ): OnBoardingShowFriendsFragment {
            val fragment = OnBoardingShowFriendsFragment()
            fragment.onBoardingListener = onBoardingListener
            return fragment
        }
    }

    var onBoardingListener: OnBoardingListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_show_friends, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call means no handler is attached if the layout lacks show_friend_button.
        requireView().findViewById<CustomTextView>(R.id.show_friend_button)?.setOnClickListener {
            requireView().findViewById<CustomTextView>(R.id.show_friend_button)
                ?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_small))

            // Each tap posts its own delayed callback, so two taps call nextPage twice. The
            // callback does not check whether the fragment is still shown.
            Handler().postDelayed({
                onBoardingListener?.nextPage()
            }, 200)
        }
    }
}
