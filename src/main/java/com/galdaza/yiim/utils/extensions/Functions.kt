package com.galdaza.yiim.utils.extensions

import android.content.Context
import android.content.res.Resources
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

// The non-extension forms of some extensions in ViewExtensions.kt. They are kept in this file
// because an extension and a top-level fun with the same JVM signature clash in one file.

fun scaleXY(animator: ViewPropertyAnimator, value: Float): ViewPropertyAnimator = animator.scaleXY(value)

fun loadImg(imageView: ImageView, url: String?, centerCrop: Boolean) = imageView.loadImg(url, centerCrop)

fun loadImgCircle(imageView: ImageView, url: String? = null, @DrawableRes res: Int) = imageView.loadImgCircle(url, res)

fun color(progressBar: ProgressBar, @ColorRes colorRes: Int) = progressBar.color(colorRes)

/** [px] in dp, truncated; without a context the system's display metrics are used. */
fun px2dp(context: Context?, px: Int): Int =
        (px / (context?.resources ?: Resources.getSystem()).displayMetrics.density).toInt()
