/*
 * Lists suggested users in a RecyclerView, each row with a follow checkbox, and keeps a list of
 * the ids the user has ticked. Every user added with an id starts out ticked. A row click toggles
 * the box, updates that id list and tells the FriendListener to follow or unfollow, and
 * getCheckedItems hands the list back to the caller.
 */
package com.galdaza.yiim.adapters

import android.content.Context
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.R
import com.galdaza.yiim.fragments.ShowFriendsFragment
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.inflate
import com.galdaza.yiim.utils.extensions.loadImgCircle

class FriendsSuggestionAdapter(val context: Context, val friendListener: ShowFriendsFragment.FriendListener) : RecyclerView.Adapter<FriendsSuggestionAdapter.UserViewHolder>(){

    /**
     * Inflates item_user_suggestion into the parent; the !! means a null parent throws instead of
     * producing a holder.
     */
    class UserViewHolder(parent: ViewGroup?) : RecyclerView.ViewHolder(parent?.inflate(R.layout.item_user_suggestion)!!) {

        private val picture = itemView.findViewById<ImageView>(R.id.iv_picture)
        private val fullName = itemView.findViewById<CustomTextView>(R.id.fullname)

        val follow = itemView.findViewById<AppCompatCheckBox>(R.id.follow)!!

        fun bind(item: User, isChecked: Boolean) {
            picture.loadImgCircle(item.thumbnail, R.drawable.default_user)
            fullName.text = item.fullname
            // The box shows whether the row is in checked; rows without an id always show ticked.
            follow.isChecked = isChecked
        }


    }

    private val items = ArrayList<User>()
    /**
     * Ids of ticked users; rows are matched to it by id on every bind, so the ticked state
     * survives view recycling.
     */
    private val checked = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(parent)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item: User = getItem(position)
        holder.bind(item, item._id == null || checked.contains(item._id))

        holder.itemView.setOnClickListener {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_small))
            holder.follow.isChecked = !holder.follow.isChecked
            val id = item._id

            // Rows without an id flip only the box on screen; checked stays the same and the
            // listener is not called, so the next bind shows them ticked again.
            if (id != null){
                if (holder.follow.isChecked){
                    checked.add(id)
                    friendListener.follow()
                }else{
                    checked.remove(id)
                    friendListener.unfollow()
                }
            }
        }


    }

    /**
     * Returns the adapter's own list, not a copy, so later clicks keep changing what the caller
     * holds.
     */
    fun getCheckedItems() = checked

    /**
     * There is no notify call here, so new rows appear only after the caller signals the change to
     * the adapter.
     */
    fun addItems(items: List<User>) {
        this.items.addAll(items)
        items.forEach { user -> user._id?.let { checked.add(it) } }
    }

    fun addItem(item : User){
        items.add(item)
        item._id?.let { id -> checked.add(id) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(position : Int): User {
        return items[position]
    }

    fun clear() {
        items.clear()
        checked.clear()
    }
}
