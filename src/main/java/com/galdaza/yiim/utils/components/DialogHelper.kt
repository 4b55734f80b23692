/*
 * Builds and shows the app's modal dialogs from layout resources. Each one is stretched to full
 * width with a transparent window background. Every show function returns at once on a null
 * context, wires its buttons to caller callbacks (most of which also dismiss), and calls show
 * last. The premium dialog spreads its logic over separate listener classes. The three select
 * listeners restyle the packs and write the chosen size into the shared selectedPricing. The
 * confirm listener chain later reads that value and hands it to onProceed.
 */
package com.galdaza.yiim.utils.components

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.extensions.loadImg
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session

/**
 * Holds no instance state: every member sits in the companion, so callers use
 * DialogHelper.showX(...) without creating an object.
 */
class DialogHelper {
    companion object {

        fun showUserShortCutDialog(context: Context?, user: User, showProfilListener: (() -> Unit), sendGemsListener: (() -> Unit), sendMessageListener: (() -> Unit), followListener : (() -> Unit), isFollowing : Boolean) {
            // With a null context, no dialog is built and none of the four callbacks can ever run.
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.user_shortcut_dialog)

            val window = dialog.window
            // The window can be null, so size and background are applied only when it exists; the
            // dialog is still shown otherwise, with default window settings.
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val userPic = dialog.findViewById<ImageView>(R.id.user_picture)
            userPic.loadImg(user.photo, true)
            val showProfileBtn = dialog.findViewById<CustomTextView>(R.id.show_profile)
            showProfileBtn.text = context.getString(R.string.user_shortcut_profil)
            val sendGemsBtn = dialog.findViewById<CustomTextView>(R.id.send_gems)
            sendGemsBtn.text = context.getString(R.string.ic_gems)
            val sendMessageBtn = dialog.findViewById<CustomTextView>(R.id.send_message)
            sendMessageBtn.text = context.getString(R.string.user_short_cut_messages)
            val followBtn = dialog.findViewById<CustomTextView>(R.id.follow)
            // The label is fixed from isFollowing at build time and is not changed by a click,
            // because every click closes the dialog anyway.
            followBtn.text = context.getString(if (isFollowing) R.string.ADDED else R.string.ADD)


            // Each button runs its callback first (follow only while not following yet) and then
            // dismisses the dialog.
            showProfileBtn.setOnClickListener {
                showProfilListener.invoke()
                dialog.dismiss()
            }
            sendGemsBtn.setOnClickListener {
                sendGemsListener.invoke()
                dialog.dismiss()
            }
            sendMessageBtn.setOnClickListener {
                sendMessageListener.invoke()
                dialog.dismiss()
            }
            followBtn.setOnClickListener {
                if (!isFollowing) followListener.invoke()
                dialog.dismiss()
            }

            dialog.show()
        }

        /**
         * Reports the star value chosen on the rating bar through onAppRated, for example 4.0 when
         * four stars are set, and then dismisses.
         */
        fun showRateAppDialog(context: Context?, listener : OnRateListener?) {
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.rating_dialog)

            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val ratingBar = dialog.findViewById<RatingBar>(R.id.ratingBar)
            val validate = dialog.findViewById<LinearLayout>(R.id.button_validate)
            // Any rating change, including one back to zero, makes the validate button visible,
            // and nothing here hides it again.
            ratingBar.setOnRatingBarChangeListener { _, _, _ ->
                validate.visibility = View.VISIBLE
            }

            validate.setOnClickListener {
                if(ratingBar!=null) {
                    val rate = ratingBar.rating
                    listener?.onAppRated(rate)
                }
                dialog.dismiss()
            }

            dialog.show()
        }

        /**
         * Purely informational: its only button dismisses the dialog.
         */
        fun showPopularityDialog(context: Context?, listener : OnRateListener?) {
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.popularity_dialog)

            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val validate = dialog.findViewById<LinearLayout>(R.id.button_validate)

            validate.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        /**
         * Its button opens the snap connection screen through ActivityUtils and does not dismiss
         * this dialog itself.
         */
        fun showCertificationDialog(context: Context?) {
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.certification_dialog)

            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val validate = dialog.findViewById<LinearLayout>(R.id.button_validate)
            validate.visibility = View.VISIBLE

            validate.setOnClickListener {
                ActivityUtils.openSnapConnectionActivity(context)
            }

            dialog.show()
        }

        fun showMaintenanceDialog(context: Context?, onMaintenanceListener: OnMaintenanceListener) {
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.maintenance_dialog)

            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val validate = dialog.findViewById<LinearLayout>(R.id.button_validate)
            validate.visibility = View.VISIBLE

            // Here the dialog is dismissed before the callback runs, which is the reverse of the
            // order used in the shortcut dialog.
            validate.setOnClickListener {
                dialog.dismiss()
                onMaintenanceListener.onClick()
            }

            dialog.show()
        }

        /**
         * Each pack's amount, price and coins views plus its container are looked up once and
         * passed to all three select listeners, so whichever pack is tapped can restyle every
         * pack.
         */
        fun showPremiumDialog(context: Context?, fromMessage : Boolean, listener : PremiumListener?) {
            context ?: return

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.premium_dialog)

            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val tv5 = dialog.findViewById<TextView>(R.id.tv_5)
            val tv5price = dialog.findViewById<TextView>(R.id.tv_5_price)
            val tv5coins = dialog.findViewById<TextView>(R.id.tv_5_coins)
            val pack5 = dialog.findViewById<LinearLayout>(R.id.pack_5)
            val tv10 = dialog.findViewById<TextView>(R.id.tv_10)
            val tv10price = dialog.findViewById<TextView>(R.id.tv_10_price)
            val tv10coins = dialog.findViewById<TextView>(R.id.tv_10_coins)
            val pack10 = dialog.findViewById<LinearLayout>(R.id.pack_10)
            val tv15 = dialog.findViewById<TextView>(R.id.tv_15)
            val tv15price = dialog.findViewById<TextView>(R.id.tv_15_price)
            val tv15coins = dialog.findViewById<TextView>(R.id.tv_15_coins)
            val pack15 = dialog.findViewById<LinearLayout>(R.id.pack_15)

            // Prices come from the store, by product id; a pack the store did not price shows none.
            Session.billingPrices?.forEach {
                // A null billingPrices skips the loop entirely, and skus other than the three
                // listed match no branch and are ignored.
                when (it.sku) {
                    "pack_coins_5" -> tv5price.text = it.price
                    "pack_coins_10" -> tv10price.text = it.price
                    "pack_coins_15" -> tv15price.text = it.price
                }
            }

            pack5.setOnClickListener(PremiumSelect5Listener(tv5, tv5price, tv5coins, pack5, tv10, tv10price, tv10coins, pack10,
                    tv15, tv15price, tv15coins, pack15, context, fromMessage, listener))
            // Kept in a variable because the same instance is invoked directly below to set the
            // initial selection.
            val select10 = PremiumSelect10Listener(tv5, tv5price, tv5coins, pack5, tv10, tv10price, tv10coins, pack10,
                    tv15, tv15price, tv15coins, pack15, context, fromMessage, listener)
            pack10.setOnClickListener(select10)
            pack15.setOnClickListener(PremiumSelect15Listener(tv5, tv5price, tv5coins, pack5, tv10, tv10price, tv10coins, pack10,
                    tv15, tv15price, tv15coins, pack15, context, fromMessage, listener))
            // Pack 10 is chosen when the dialog opens.
            select10.onClick(pack10)

            // Confirm does not look at the pack views; its animation chain ends by reading
            // selectedPricing, so a select listener must have set that value before confirm is
            // tapped.
            dialog.findViewById<View>(R.id.confirm).setOnClickListener(PremiumConfirmListener(dialog, context, fromMessage, listener))

            dialog.show()
        }

        /**
         * Pack size chosen in the premium dialog (5, 10 or 15 in the shown code). As a companion
         * property it is one value shared by every dialog in the process, written by the select
         * listeners and read when confirm finishes.
         */
        var selectedPricing = 10

        /**
         * Marks a pack as chosen with black text and a 1.1 scale animation; unselectPrice reverses
         * this with grey text and scale 1. Each select listener calls one select and two
         * unselects, so exactly one pack looks chosen.
         */
        internal fun selectPrice(context: Context?, amount: TextView, price: TextView, coins: TextView, pack: LinearLayout) {
            context ?: return

            amount.setTextColor(ContextCompat.getColor(context, R.color.md_black_1000))
            price.setTextColor(ContextCompat.getColor(context, R.color.md_black_1000))
            coins.setTextColor(ContextCompat.getColor(context, R.color.md_black_1000))
            pack.animate().scaleXY(1.1f)
        }

        internal fun unselectPrice(context: Context?, amount: TextView, price: TextView, coins: TextView, pack: LinearLayout) {
            context ?: return

            amount.setTextColor(ContextCompat.getColor(context, R.color.md_grey_400))
            price.setTextColor(ContextCompat.getColor(context, R.color.md_grey_400))
            coins.setTextColor(ContextCompat.getColor(context, R.color.md_grey_400))
            pack.animate().scaleXY(1f)
        }

        interface OnRateListener {
            fun onAppRated(grade: Float)
            fun onRateAppCancelled()
        }

        interface PremiumListener {
            /**
             * pack receives selectedPricing at the end of the confirm animation.
             */
            fun onProceed(pack : Int)
        }

        interface OnMaintenanceListener {
            fun onClick()
        }

    }
}
