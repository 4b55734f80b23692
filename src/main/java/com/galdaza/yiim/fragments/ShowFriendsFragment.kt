/*
 * Runs an onboarding step that reads the device contacts, gets the registered users among them
 * from a view model, and lists them for following. onViewCreated sets up the list and button, then
 * calls showContacts after 600 ms. showContacts either asks for the contacts permission or loads
 * the contacts and observes the view model. A denied permission skips the step through nextPage,
 * and a granted one calls showContacts again. The field total is shared by the adapter callbacks
 * and the observer, and it sets the plural label on the button.
 */
package com.galdaza.yiim.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.galdaza.yiim.R
import com.galdaza.yiim.YiimApp
import com.galdaza.yiim.adapters.FriendsSuggestionAdapter
import com.galdaza.yiim.model.Contact
import com.galdaza.yiim.model.ContactsList
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener
import com.galdaza.yiim.utils.prefs.Session
import com.galdaza.yiim.viewmodel.RegisteredUserListViewModel

import org.json.JSONObject

class ShowFriendsFragment : BaseFragment() {

    /**
     * Request code that onRequestPermissionsResult matches on; results with any other code are
     * ignored.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 888

    /**
     * Assigned only in showContacts once contacts are readable, and nothing else in the fragment
     * reads it.
     */
    lateinit var viewModel: RegisteredUserListViewModel
    /**
     * Receives followUsers and nextPage; every call goes through ?. so a null listener makes them
     * do nothing.
     */
    var onBoardingListener: OnBoardingListener? = null
    /**
     * Count shown on the button: the observer sets it to the number of users returned, and follow
     * or unfollow moves it by one, e.g. 3 users, then one unfollow, gives 2.
     */
    var total: Int = 0


    companion object {
        /**
         * The factory stores the listener on the new instance, which is the only place the
         * fragment gets one.
         */
        fun newInstance(onBoardingListener: OnBoardingListener): ShowFriendsFragment {
            val fragment = ShowFriendsFragment()
            fragment.onBoardingListener = onBoardingListener

            return fragment
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show_friends, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view)?.apply {

            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(context)
            clearOnScrollListeners()

            itemAnimator = null

            // The adapter calls back on each follow or unfollow so the button label tracks total.
            adapter = FriendsSuggestionAdapter(context, object : FriendListener {
                override fun follow() {

                    total++

                    requireView().findViewById<CustomTextView>(R.id.button).text = resources.getQuantityString(R.plurals.FOLLOW_FRIENDS, total, total)
                }

                override fun unfollow() {
                    // Keeps total from going negative; an unfollow at 0 leaves both the count and
                    // the label unchanged.
                    if (total > 0) {
                        total--
                        requireView().findViewById<CustomTextView>(R.id.button).text = resources.getQuantityString(R.plurals.FOLLOW_FRIENDS, total, total)
                    }
                }

            })
            isNestedScrollingEnabled = false
        }

        requireView().findViewById<CustomTextView>(R.id.button)?.let {
            it.setOnClickListener {
                requireView().findViewById<CustomTextView>(R.id.button).startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_small))

                // The checked items are read at click time, and the value is null only when the
                // recycler view is missing; the cast relies on the adapter set above.
                val checkedItems: ArrayList<String>? = if (requireView().findViewById<RecyclerView>(R.id.recycler_view) != null) (requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as FriendsSuggestionAdapter).getCheckedItems() else null

                // A 200 ms delay lets the bounce run before the 500 ms fade-out starts. Neither
                // delayed step runs once the view is gone.
                Handler().postDelayed({
                    if (this@ShowFriendsFragment.view == null) return@postDelayed

                    requireView().findViewById<NestedScrollView>(R.id.scrollView)?.apply {
                        animate()
                                .setDuration(500)
                                .alpha(0f)
                    }

                    requireView().findViewById<CustomTextView>(R.id.button)?.let {
                        it.animate()
                                .setDuration(500)
                                .alpha(0f)
                    }

                    // The progress bar starts at alpha 0 and fades in while the list and button
                    // fade out, all over 500 ms.
                    requireView().findViewById<ProgressBar>(R.id.progress)?.apply {
                        visibility = View.VISIBLE
                        alpha = 0.0f

                        animate()
                                .setDuration(500)
                                .alpha(1f)
                    }

                    // Runs 700 ms after the click, once the fades are done, then hides the views
                    // and passes on the selection.
                    Handler().postDelayed({
                        if (this@ShowFriendsFragment.view == null) return@postDelayed
                        requireView().findViewById<CustomTextView>(R.id.button)?.let {
                            it.visibility = View.GONE
                        }

                        requireView().findViewById<NestedScrollView>(R.id.scrollView)?.let {
                            it.visibility = View.GONE
                        }

                        // The selection may be null if the recycler view was not found at click
                        // time.
                        onBoardingListener?.followUsers(checkedItems)
                    }, 500)


                }, 200)

            }
        }

        // This waits 600 ms before checking the permission and loading contacts, unless the view
        // is gone by then.
        Handler().postDelayed({
            if (this@ShowFriendsFragment.view == null) return@postDelayed
            showContacts()
        }, 600)
    }

    private fun showContacts() {
        // When activity() yields null, the elvis branch below skips straight to the next page.
        activity()?.let { currentActivity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check Permissions Now
                if (activity()?.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // The method stops here after requesting; loading resumes from
                    // onRequestPermissionsResult. Below API 23 this check is skipped entirely.
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),
                            PERMISSIONS_REQUEST_READ_CONTACTS)

                    return@let
                }
            }

            // Contacts are read only after the permission is known to be held.
            val contactList = Contact.getContactList(currentActivity.contentResolver)

            // Records consent on the server the first time contacts are read.
            acceptContact()

            // Each call builds a new view model from the full contact list and the service header.
            viewModel = RegisteredUserListViewModel(YiimApp.instance!!, ServiceGenerator.header, ContactsList(contactList))
            // The fragment is the lifecycle owner, so updates are delivered only while it is
            // active.
            viewModel.registeredUserObservable!!.observe(this, Observer<ArrayList<User>> { registeredUserList ->

                requireView().findViewById<ProgressBar>(R.id.progress)?.let {
                    it.visibility = View.GONE
                }

                // A null list still reveals the list and button, just without new items.
                if (registeredUserList != null) {

                    requireView().findViewById<RecyclerView>(R.id.recycler_view)?.let {
                        (it.adapter as FriendsSuggestionAdapter).addItems(registeredUserList)
                    }

                    // An empty list leaves the title, the button text and total as they were.
                    if (!registeredUserList.isEmpty()) {
                        // The code point goes through getEmojiByUnicode to become a string.
                        requireView().findViewById<CustomTextView>(R.id.title).text = "${getString(R.string.FRIENDS_ALREADY_APP)} ${getEmojiByUnicode(128561)}"
                        requireView().findViewById<CustomTextView>(R.id.button).text = resources.getQuantityString(R.plurals.FOLLOW_FRIENDS, registeredUserList.size, registeredUserList.size)
                        // Every returned user is counted at first, e.g. 4 users give total 4 and
                        // the label for 4.
                        total = registeredUserList.size
                        // Stores the count as a string-valued analytics user property.
                        Amplitude.getInstance().setUserProperties(JSONObject("{ \"nb_friends_at_onboarding\" : \"${total}\" }"))
                    }
                }

                requireView().findViewById<NestedScrollView>(R.id.scrollView)?.let {
                    it.visibility = View.VISIBLE
                }

                requireView().findViewById<CustomTextView>(R.id.button)?.let {
                    it.visibility = View.VISIBLE
                }

                // Both views are forced to alpha 0 so the 500 ms fade-in always starts from fully
                // transparent; setListener(null) clears any listener left on the animator.
                requireView().findViewById<NestedScrollView>(R.id.scrollView).alpha = 0f
                requireView().findViewById<CustomTextView>(R.id.button).alpha = 0f

                requireView().findViewById<NestedScrollView>(R.id.scrollView).animate()
                        .setDuration(500)
                        .alpha(1f)
                        .setListener(null)

                requireView().findViewById<CustomTextView>(R.id.button).animate()
                        .setDuration(500)
                        .alpha(1f)
                        .setListener(null)

            })
        } ?: run {
            // With no host activity the step is skipped instead of loading.
            onBoardingListener?.nextPage()

        }
    }

    /**
     * Character.toChars returns two chars, a surrogate pair, for code points above 0xFFFF, so the
     * result can be two chars long.
     */
    private fun getEmojiByUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_READ_CONTACTS -> {
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showContacts()
                    // showContacts has already run acceptContact, so the Session flag makes this
                    // second call do nothing.
                    acceptContact()
                } else {
                    onBoardingListener?.nextPage()
                    // -1 tells a denial apart from a real friend count in the same property.
                    Amplitude.getInstance().setUserProperties(JSONObject("{ \"nb_friends_at_onboarding\" : \"-1\" }"))
                }
            }
        }
    }

    private fun acceptContact() {
        // The Session flag limits the PATCH and the analytics property to the first time it is
        // false.
        if (!Session.acceptContact) {
            ServiceGenerator.patchMe(ServiceGenerator.header, UserInfo(accept_contact = true), null)
            Session.acceptContact = true

            Amplitude.getInstance().setUserProperties(JSONObject("{ \"accept_contact\" : \"true\" }"))
        }
    }


    /**
     * Implemented inline in onViewCreated and handed to the adapter for checkbox changes.
     */
    interface FriendListener {
        fun follow()

        fun unfollow()
    }
}
