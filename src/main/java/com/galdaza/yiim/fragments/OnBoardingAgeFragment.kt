/*
 * Presents four age ranges, each a clickable row paired with a checkbox, and turns the choice into
 * a range string. Tapping a row checks its own box, clears the other three and plays a short press
 * animation. getAge later reads the boxes back in a fixed order. The click handlers are attached
 * in onResume and look up the views through requireView, so both they and getAge need the
 * fragment's view to exist.
 */
package com.galdaza.yiim.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener

class OnBoardingAgeFragment : BaseFragment() {

    companion object {
        /**
         * Creates the fragment and sets the given listener as a plain property on the new
         * instance.
         */
        fun newInstance(
            onBoardingListener: OnBoardingListener
        ): OnBoardingAgeFragment {
            val fragment = OnBoardingAgeFragment()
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
        return inflater.inflate(R.layout.fragment_onboarding_age, container, false)
    }

    /**
     * setOnClickListener replaces any earlier handler, so re-attaching on every resume still
     * leaves exactly one handler per row.
     */
    override fun onResume() {
        super.onResume()

        // Each row checks its own box and clears the other three, so at most one box ends up
        // checked. Adding a range means adding its box to every handler's clearing list and to
        // getAge.
        requireView().findViewById<LinearLayout>(R.id.under_15).setOnClickListener {
            requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check)?.isChecked =
                true

            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.above_25_check)?.isChecked =
                false

            // Press feedback: scaleXY with 0.9 for 50 ms, then, once that ends, scaleXY with 1 for
            // another 50 ms, about 100 ms in total.
            it.animate()
                .scaleXY(0.9f)
                .setDuration(50)
                .withEndAction {
                    it.animate()
                        .scaleXY(1f)
                        .setDuration(50)
                }
        }

        // Same pattern for the 15–18 row: check its own box and clear the others.
        requireView().findViewById<LinearLayout>(R.id.y_o_15_18).setOnClickListener {
            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check)?.isChecked =
                true

            requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.above_25_check)?.isChecked =
                false

            it.animate()
                .scaleXY(0.9f)
                .setDuration(50)
                .withEndAction {
                    it.animate()
                        .scaleXY(1f)
                        .setDuration(50)
                }
        }

        // Same pattern for the 18–25 row.
        requireView().findViewById<LinearLayout>(R.id.y_o_18_25).setOnClickListener {

            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check)?.isChecked =
                true

            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.above_25_check)?.isChecked =
                false

            it.animate()
                .scaleXY(0.9f)
                .setDuration(50)
                .withEndAction {
                    it.animate()
                        .scaleXY(1f)
                        .setDuration(50)
                }
        }

        // Same pattern for the above-25 row.
        requireView().findViewById<LinearLayout>(R.id.above_25).setOnClickListener {
            requireView().findViewById<AppCompatCheckBox>(R.id.above_25_check)?.isChecked =
                true

            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check)?.isChecked =
                false
            requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check)?.isChecked =
                false

            it.animate()
                .scaleXY(0.9f)
                .setDuration(50)
                .withEndAction {
                    it.animate()
                        .scaleXY(1f)
                        .setDuration(50)
                }
        }
    }

    /**
     * Get age
     */
    fun getAge(): String {
        // Boxes are tested in the order under 15, 15–18, 18–25, and the first checked box wins. A
        // missing box is skipped rather than dereferenced. For example, if only y_o_18_25_check is
        // checked, the first two tests fail and the result is "18-25".
        if(requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check) != null){
            if (requireView().findViewById<AppCompatCheckBox>(R.id.under_15_check).isChecked) return "-15"
        }

        if(requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check) != null){
            if (requireView().findViewById<AppCompatCheckBox>(R.id.y_o_15_18_check).isChecked) return "15-18"
        }

        if(requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check) != null){
            if (requireView().findViewById<AppCompatCheckBox>(R.id.y_o_18_25_check).isChecked) return "18-25"
        }

        // above_25_check is never read here, so "+25" comes back both when it is checked and when
        // no box is checked at all.
        return "+25"
    }
}
