/*
 * Binds a user's profile into the fragment's view: role badges, a popularity score, a tiered
 * popularity icon, the username and the full name, and then it starts the fragment's view pager.
 * Every lookup goes through requireView(), so run() must execute while the fragment has a view.
 * The drawable helper resolves icons against the fragment's context. The fetchMessages flag is
 * stored but not read in run().
 */
package com.galdaza.yiim.fragments

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.KauException

class ProfileBindRunnable(private val user: User,
                          private val fragment: ProfileFragment,
                          private val fetchMessages: Boolean): Runnable {
    // Loads a drawable from the fragment's context; null when the fragment is detached
    private fun drawable(id: Int): Drawable? = fragment.context?.let {
        // The result is null only when the fragment has no context; a missing resource throws
        // instead of returning null.
        ContextCompat.getDrawable(it, id) ?: throw KauException("Drawable with id $id not found")
    }

    /**
     * The badge checks give priority admin over modo over certified over old user, so at most one
     * of the four badge views ends up visible.
     */
    override fun run() {
        // Bind profile datas with the XML
        if (user.is_certified && !user.is_modo && !user.is_admin)
            fragment.requireView().findViewById<ImageView>(R.id.iv_certif).visibility = View.VISIBLE
        else
            fragment.requireView().findViewById<ImageView>(R.id.iv_certif).visibility = View.GONE

        if (user.is_modo && !user.is_admin)
            fragment.requireView().findViewById<ImageView>(R.id.iv_modo).visibility = View.VISIBLE
        else
            fragment.requireView().findViewById<ImageView>(R.id.iv_modo).visibility = View.GONE

        if (user.is_admin)
            fragment.requireView().findViewById<ImageView>(R.id.iv_admin).visibility = View.VISIBLE
        else
            fragment.requireView().findViewById<ImageView>(R.id.iv_admin).visibility = View.GONE
        if (user.is_user_old
            && !user.is_certified && !user.is_modo && !user.is_admin)
            fragment.requireView().findViewById<ImageView>(R.id.iv_olduser).visibility = View.VISIBLE
        else
            fragment.requireView().findViewById<ImageView>(R.id.iv_olduser).visibility = View.GONE
        // Score is (popularity + 1) times followers, for example popularity 4 with 10 followers
        // shows 50; zero followers always shows 0.
        fragment.requireView().findViewById<CustomTextView>(R.id.popularity_score).text = ""+((user.popularity + 1) * user.total_followers)
        // Tiers are purple up to 99, blue up to 1000 and gold up to 10000, each split into alpha
        // 0.4, 0.6 and 0.8 steps. The top step of each colour sets no alpha, so the view keeps the
        // alpha it already had. For example, 120 gives blue at 0.4. Values above 10000 match no
        // branch and leave the icon unchanged.
        when {
            user.popularity <= 10 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_purple))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.4f
            }
            user.popularity <= 30 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_purple))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.6f
            }
            user.popularity <= 50 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_purple))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.8f
            }
            // Top purple step: only the icon is set here, and alpha is not touched.
            user.popularity <= 99 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_purple))
            }
            user.popularity <= 150 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_blue))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.4f
            }
            user.popularity <= 300 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_blue))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.6f
            }
            user.popularity <= 500 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_blue))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.8f
            }
            user.popularity <= 1000 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_blue))
            }
            user.popularity <= 2000 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_gold))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.4f
            }
            user.popularity <= 5000 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_gold))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.6f
            }
            user.popularity <= 7500 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_gold))
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).alpha = 0.8f
            }
            user.popularity <= 10000 -> {
                fragment.requireView().findViewById<ImageView>(R.id.popularity_button).setImageDrawable(
                    drawable(R.drawable.popularity_ic_gold))
            }
        }
        // The username is shown with an "@" prefix in front of the raw username.
        fragment.requireView().findViewById<CustomTextView>(R.id.username)?.text = "@${user.username}"
        fragment.requireView().findViewById<CustomTextView>(R.id.fullname)?.text = user.fullname
        // Runs last, after every header view has been filled.
        fragment.initViewPager()
    }
}
