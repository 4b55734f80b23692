/*
 * Lists users in a RecyclerView, each row with a picture, names and a follow toggle. The adapter
 * keeps its own list, which addItems, addItem and clear change without notifying the RecyclerView,
 * so callers must trigger the refresh themselves. Each bind fills the row from a User and opens
 * that user's screen when the row is tapped. Tapping the toggle sends a follow or unfollow request
 * with the toggle's current state and records that state in Session. If the request fails, the
 * toggle is flipped back on the UI thread.
 */
package com.galdaza.yiim.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.inflate
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session
import me.rishabhkhanna.customtogglebutton.CustomToggleButton
import org.json.JSONObject

class SearchAdapter(val context: Context) : RecyclerView.Adapter<SearchAdapter.UserViewHolder>() {
    private val items: ArrayList<User> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(parent)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun addItems(items: ArrayList<User>) {
        this.items.addAll(items)
    }

    fun addItem(item: User) {
        items.add(item)
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): User = items[position]

    fun clear() {
        items.clear()
    }

    /**
     * The inflated view is forced non-null, so a null parent throws here.
     */
    class UserViewHolder(parent: ViewGroup?) : RecyclerView.ViewHolder(parent?.inflate(R.layout.item_search)!!) {
        private val picture: ImageView = itemView.findViewById(R.id.iv_picture)
        private val fullname: CustomTextView = itemView.findViewById(R.id.fullname)
        private val username: CustomTextView = itemView.findViewById(R.id.username)
        private val baseLayout: RelativeLayout = itemView.findViewById(R.id.base_layout)
        val follow: CustomToggleButton = itemView.findViewById(R.id.follow)

        fun bind(item: User) {

            picture.loadImgCircle(item.thumbnail, R.drawable.default_user)

            fullname.text = item.fullname
            // A username such as "ana" is shown as "@ana".
            username.text = "@" + item.username


            // Listeners are set again on each bind so that a recycled holder acts on its current
            // item, not an earlier one.
            baseLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    ActivityUtils.openUserActivity(itemView.context, item)
                }

            })

            // The toggle is set from the item before any click, so it shows the stored follow
            // state.
            follow.isChecked = item.is_following

            follow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {


                    follow.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.bounce))
                    // The toggle's state at tap time is sent as the wanted follow state, and the
                    // item's id must be non-null or this throws.
                    ServiceGenerator.followUser(ServiceGenerator.header, item._id!!, follow.isChecked(), object :
                        ServiceGenerator.Companion.RetrofitCallBack<JSONObject> {
                        override fun failed() {
                            // The callback may run off the main thread, so the toast and the
                            // revert are posted through the context, which must be an Activity.
                            itemView.context?.let {
                                // Show the error and revert the toggle on the UI thread
                                (itemView.context as Activity).runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(
                                            itemView.context,
                                            itemView.context.getString(R.string.error_occured),
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        // Flipping the toggle back puts the row in line with the
                                        // request that did not go through.
                                        follow.isChecked = !follow.isChecked()
                                    }

                                })
                            }
                            Session.updateFollowing(item, follow.isChecked())

                        }

                        override fun succeed(result: JSONObject) {
                            // On success, Session keeps the follow state the user chose.
                            Session.updateFollowing(item, follow.isChecked())
                        }

                    })

                }

            })

        }
    }
}
