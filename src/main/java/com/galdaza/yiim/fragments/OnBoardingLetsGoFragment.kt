package com.galdaza.yiim.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener

class OnBoardingLetsGoFragment : BaseFragment() {

    companion object {
        fun newInstance(
            onBoardingListener: OnBoardingListener
        ): OnBoardingLetsGoFragment {
            val fragment = OnBoardingLetsGoFragment()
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
        return inflater.inflate(R.layout.fragment_onboarding_lets_go, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Waits 2000 ms, fades the title out over 500 ms, then launches the app, about 2.5 s after
        // the view is created; nothing happens if the view is gone by then.
        Handler().postDelayed({
            if (this@OnBoardingLetsGoFragment.view == null) return@postDelayed
            requireView().findViewById<CustomTextView>(R.id.tv_title)?.animate()
                ?.setDuration(500)
                ?.alpha(0.0f)
                ?.withEndAction {
                    // If tv_title is not found, the chain yields null and the elvis branch
                    // launches the app right away without the fade.
                    onBoardingListener?.launchApp()
                } ?: onBoardingListener?.launchApp()
        }, 2000)
    }

}
