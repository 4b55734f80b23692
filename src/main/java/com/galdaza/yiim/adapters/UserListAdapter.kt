/*
 * Lists users in a RecyclerView from an in-memory list, with one blocked flag that applies to
 * every row. Each row shows the picture and names and opens the user's screen on tap. Its follow
 * toggle sends the checked state to the server and writes it to Session. On failure, the toggle is
 * flipped back and Session is updated to match.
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

class UserListAdapter(val context: Context) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    /**
     * A null parent fails at the !! before any view is looked up.
     */
    class UserViewHolder(parent: ViewGroup?) : RecyclerView.ViewHolder(parent?.inflate(R.layout.item_user)!!) {

        private val picture: ImageView = itemView.findViewById(R.id.iv_picture)
        private val fullname: CustomTextView = itemView.findViewById(R.id.fullname)
        private val username: CustomTextView = itemView.findViewById(R.id.username)
        private val baseLayout: RelativeLayout = itemView.findViewById(R.id.base_layout)
        val follow: CustomToggleButton = itemView.findViewById(R.id.follow)

        fun bind(item: User, blocked: Boolean) {

            picture.loadImgCircle(item.thumbnail, R.drawable.default_user)
            fullname.text = item.fullname
            // A username such as "ana" is shown as "@ana".
            username.text = "@${item.username}"

            baseLayout.setOnClickListener { ActivityUtils.openUserActivity(itemView.context, item) }

            // Blocked users get no follow toggle
            if (blocked) follow.visibility = View.GONE
            else {
                // Set on every bind because holders are reused across users.
                follow.isChecked = item.is_following

                follow.setOnClickListener {
                    follow.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.bounce))

                    // The current isChecked value is sent as the requested state, and a null _id
                    // throws here.
                    ServiceGenerator.followUser(ServiceGenerator.header, item._id!!, follow.isChecked,
                        object : ServiceGenerator.Companion.RetrofitCallBack<JSONObject?> {
                            override fun failed() {
                                // Failure may arrive off the main thread, so the toast, the revert
                                // and the stored state run on the UI thread; the context must be an
                                // Activity or the cast throws.
                                itemView.context?.let { (it as Activity).runOnUiThread {
                                    Toast.makeText(itemView.context, itemView.context.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                                    // Flipping back restores the pre-click state; Session then
                                    // stores that reverted value so it matches the view.
                                    follow.isChecked = !follow.isChecked
                                    Session.updateFollowing(item, follow.isChecked)
                                } }
                            }

                            // On success Session records the state read when the callback runs.
                            override fun succeed(result: JSONObject?) =
                                Session.updateFollowing(item, follow.isChecked)
                        })
                }
                // Made visible explicitly because a reused holder may have been hidden by an
                // earlier blocked bind.
                follow.visibility = View.VISIBLE
            }
        }
    }

    private val items = ArrayList<User>()
    /**
     * A single flag for all rows; each addItems call replaces it, which changes rows added earlier
     * as well.
     */
    private var blocked = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UserViewHolder(parent)
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) = holder.bind(getItem(position), blocked)
    /**
     * Appends to the existing list rather than replacing it.
     */
    fun addItems(items: ArrayList<User>, blocked: Boolean) {
        this.items.addAll(items)
        this.blocked = blocked
    }

    fun addItem(item: User) {
        items.add(item)
    }

    override fun getItemCount() = items.size
    /**
     * A position outside the list throws from ArrayList.
     */
    private fun getItem(position: Int) = items[position]

    fun clear() {
        items.clear()
    }
}
