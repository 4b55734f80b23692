package com.galdaza.yiim.utils.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The view with [id] in the holder's item view, looked up on first read and kept.
 */
fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        object : ReadOnlyProperty<RecyclerView.ViewHolder, V> {
            private var view: V? = null

            override fun getValue(thisRef: RecyclerView.ViewHolder, property: KProperty<*>): V =
                    view ?: (thisRef.itemView.findViewById<V>(id)
                            ?: throw KauException("View with id $id for '${property.name}' not found")).also { view = it }
        }

fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/** Scales X and Y alike, returning the animator for chaining. */
fun ViewPropertyAnimator.scaleXY(value: Float): ViewPropertyAnimator = scaleX(value).scaleY(value)

/** Loads [url] into the view; [centerCrop] crops it to fill the view, otherwise it is shown as the view scales it. */
fun ImageView.loadImg(url: String?, centerCrop: Boolean) {
    val request = Glide.with(this).load(url)
    (if (centerCrop) request.centerCrop() else request).into(this)
}

/** Loads [url] cropped to a circle; a null url (or a failed load) shows [placeholder] (0: none). */
fun ImageView.loadImgCircle(url: String?, @DrawableRes placeholder: Int) {
    Glide.with(this).load(url).placeholder(placeholder).error(placeholder).transform(CenterCrop(), CircleCrop()).into(this)
}

/** As [loadImgCircle], without cropping the image to the view first. */
fun ImageView.loadImgCircleNoCenterCrop(url: String?, @DrawableRes placeholder: Int) {
    Glide.with(this).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(this)
}

fun ImageView.loadImgDrawable(drawable: Drawable) {
    Glide.with(this).load(drawable).into(this)
}

fun ImageView.loadBitmapCircle(bitmap: Bitmap?) {
    Glide.with(this).load(bitmap).circleCrop().into(this)
}

/** Tints the indeterminate drawable with the colour [colorRes]. */
fun ProgressBar.color(@ColorRes colorRes: Int) {
    indeterminateDrawable?.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}

fun Context.dp2px(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

/** Sets the top padding, keeping the others. */
fun View.setPaddingTop(top: Int) {
    setPadding(paddingLeft, top, paddingRight, paddingBottom)
}
