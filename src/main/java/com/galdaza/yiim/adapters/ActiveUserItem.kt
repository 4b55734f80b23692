/*
 * Renders one user row in a list and routes taps on it. Each item applies its builder lambda once
 * to a Config, and bindView reads that Config to show or hide the divider, the online indicator,
 * the message view and the wizz view and to fill in the name, username and round avatar.
 * unbindView clears these again. bindClickEvents must be called on the adapter to attach the click
 * hook for rows of this type. That hook sends row taps to itemClick and message or wizz taps to
 * messageClick, and plays a sound and animation first for a wizz that is still allowed.
 */
package com.galdaza.yiim.adapters

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.Vibrator

class ActiveUserItem(private val builder: Config.() -> Unit = {}) :
    YiimIItem<ActiveUserItem, ActiveUserItem.ViewHolder>(R.layout.item_active, ::ViewHolder, R.id.active_id) {

    // Built once per item, not per holder, so the click hook's change to wizzable lasts for the
    // life of this item object.
    val config = Config().apply(builder)

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        // With a null user no view is touched.
        config.user?.run {
            // The first row hides its divider, so dividers appear only between rows.
            if(!config.first){
                holder.divider.visibility = View.VISIBLE
            }else{
                holder.divider.visibility = View.GONE
            }

            if(config.active){
                holder.iv_active.visibility = View.VISIBLE
                holder.message.visibility = View.VISIBLE
                holder.wizz.visibility = View.GONE
            }else{
                holder.iv_active.visibility = View.GONE
                holder.message.visibility = View.GONE
                holder.wizz.visibility = View.VISIBLE
                // A spent wizz stays visible and clickable at half opacity. Its taps then reach
                // messageClick directly with wizzable false.
                holder.wizz.alpha = if(config.wizzable) 1f else 0.5f
            }

            // A null thumbnail leaves the picture unset. It is blank rather than a previous user's
            // picture because unbindView cleared it.
            thumbnail?.let {
                holder.iv_picture.loadImgCircle(it, 0)
            }

            holder.tv_fullname.text = fullname
            holder.tv_username.text = "@${username}"
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        // Clears the picture and texts so a recycled holder starts empty.
        holder.iv_picture.setImageDrawable(null)
        holder.tv_fullname.text = null
        holder.tv_username.text = null
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val base_layout: RelativeLayout by bindView(R.id.base_layout)
        val iv_picture: ImageView by bindView(R.id.iv_picture)
        val iv_active: ImageView by bindView(R.id.iv_active)
        val divider: View by bindView(R.id.divider)
        val tv_fullname: TextView by bindView(R.id.tv_fullname)
        val tv_username: TextView by bindView(R.id.tv_username)
        val message: TextView by bindView(R.id.message)
        val wizz: LinearLayout by bindView(R.id.wizz)
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                // Only holders of this class get the listener. Returning null makes the hook skip
                // rows of other types.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    return if (viewHolder is ViewHolder) {
                        listOf(viewHolder.base_layout, viewHolder.message, viewHolder.wizz)
                    } else null
                }

                override fun onClick(view: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    (item as? ActiveUserItem)?.run {
                        val clickedUser = this.config.user
                        if (clickedUser != null) {
                            if (view.id == R.id.message || view.id == R.id.wizz) {
                                val localConfig = this.config
                                // Only a wizz tap while wizzable gets the sound and animation.
                                // Message taps and spent wizz taps fall through to the else
                                // branch.
                                if(view.id == R.id.wizz && localConfig.wizzable){
                                    MediaPlayer.create(
                                        view.context,
                                        R.raw.bapbapbap).apply {
                                        start()
                                        // Frees the player once the sound has finished.
                                        setOnCompletionListener {
                                            release()
                                        }
                                    }
                                    // Grow the button in steps, then vibrate, shake the row and shrink back before sending
                                    view.animate().scaleXY(1.15f).setDuration(150).withEndAction {
                                        view.animate().scaleXY(1.3f).setDuration(150).withEndAction {
                                            view.animate().scaleXY(1.45f).setDuration(150).withEndAction {

                                                view.animate().scaleXY(1.6f).setDuration(150).withEndAction {
                                                    // Reached after four 150 ms steps, so about 600 ms
                                                    // after the tap.
                                                    Vibrator.vibrate(1000)
                                                    val shake = AnimationUtils.loadAnimation(view.context, R.anim.shake)
                                                    (view.parent as ViewGroup).startAnimation(shake)

                                                    // The shrink takes another 1000 ms, so messageClick
                                                    // fires about 1.6 s after the tap.
                                                    view.animate().scaleXY(1f).setDuration(1000).withEndAction {
                                                        // On this path both flags passed are true, since
                                                        // only an allowed wizz tap gets here.
                                                        localConfig.messageClick?.invoke(clickedUser, view.id == R.id.wizz,
                                                            localConfig.wizzable
                                                        )

                                                        // Cleared after the callback so the callback still
                                                        // sees true. Later binds dim the button, and later
                                                        // taps skip the effect.
                                                        localConfig.wizzable = false
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                else{
                                    // Passes the current wizzable value, so a spent wizz arrives
                                    // with wizz true and wizzable false.
                                    localConfig.messageClick?.invoke(clickedUser, view.id == R.id.wizz,
                                        localConfig.wizzable
                                    )
                                }
                            } else {
                                // Any other bound view, here base_layout, counts as a tap on the
                                // whole row.
                                this.config.itemClick?.invoke(clickedUser)
                            }
                        }
                    }
                }
            })
        }
    }

    class Config {
        var user: User? = null
        var first = false
        var active = false
        var wizzable    = true
        var itemClick: ((user: User) -> Unit)? = null
        /**
         * Gets the user, whether the wizz view was tapped, and whether a wizz was still allowed at
         * that moment.
         */
        var messageClick: ((user: User, wizz: Boolean, wizzable: Boolean) -> Unit)? = null
    }
}
