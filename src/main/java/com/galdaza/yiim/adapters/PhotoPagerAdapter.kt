/*
 * Pages through a list of image URLs, creating one inflated photo view per page and removing it
 * when the pager discards that page. The inflated layout itself serves as the page key, which
 * isViewFromObject compares by equality. Tapping a photo opens the settings screen only when the
 * adapter was built with self set.
 */
package com.galdaza.yiim.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.loadImg
import com.galdaza.yiim.utils.objects.ActivityUtils

class PhotoPagerAdapter(
        private var context: Context,
        private var images: ArrayList<String>,
        private var self: Boolean
) : PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching so the page can be added explicitly below and returned as its
        // key.
        val layout = inflater.inflate(R.layout.item_photo, collection, false)

        val image: ImageView = layout.findViewById(R.id.iv_photo)
        image.loadImg(images[position], true)

        image.setOnClickListener {
            if(self) ActivityUtils.openSettingsActivity(context)
        }
        collection.addView(layout)
        return layout
    }

    fun setItems(imgs: ArrayList<String>){
        // Replaces the list read by getCount and instantiateItem.
        this.images = imgs
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The key returned by instantiateItem is the view itself, so it can be removed directly.
        container.removeView(view as View)
    }


    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`
}
