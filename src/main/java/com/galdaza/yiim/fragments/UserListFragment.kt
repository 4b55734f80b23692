/*
 * Shows a list of users, loaded either from suggestions on the server or from matches with the
 * device's contacts, depending on the "TYPE" argument that newInstance stores and onCreate reads.
 * onViewCreated sets up an empty SearchAdapter and starts the load that the type selects. The
 * suggestion path calls ServiceGenerator and passes the result, or null on failure, to bind. The
 * contact path checks the contacts permission, records consent through acceptContact and shows any
 * cached Session list first. It then reads fresh contacts in a ContactTask and passes each list to
 * bindContacts, whose view model's emissions also reach bind.
 */
package com.galdaza.yiim.fragments

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.galdaza.yiim.R
import com.galdaza.yiim.YiimApp
import com.galdaza.yiim.adapters.SearchAdapter
import com.galdaza.yiim.model.Contact
import com.galdaza.yiim.model.ContactsList
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.color
import com.galdaza.yiim.utils.prefs.Session
import com.galdaza.yiim.viewmodel.RegisteredUserListViewModel
import org.json.JSONObject

class UserListFragment : BaseFragment() {

    private var type: String? = null

    /**
     * Reads the device contacts off the main thread through Contact.getContactList. AsyncTask runs
     * onPostExecute on the main thread, so the delegate gets the list there.
     */
    class ContactTask(cr: ContentResolver, delegate: AsyncResponse) : AsyncTask<Void, Void, ArrayList<Contact>>() {

        /**
         * Both fields are nullable and set from the constructor arguments in init.
         */
        private var contentResolver: ContentResolver? = null
        private var delegate: AsyncResponse? = null

        interface AsyncResponse {
            fun processFinish(output: ArrayList<Contact>)
        }

        init {
            this.delegate = delegate
            this.contentResolver = cr
        }

        /**
         * Gives null when there is no content resolver, instead of reading contacts.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<Contact>? {
            return if (contentResolver != null) {
                Contact.getContactList(contentResolver!!)
            } else {
                null
            }
        }

        // This is called when doInBackground() is finished
        override fun onPostExecute(result: ArrayList<Contact>) {
            // With no delegate, the result is dropped.
            delegate?.processFinish(result)
        }
    }

    /**
     * Assigned only in bindContacts, so only the "Contact" path sets it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: RegisteredUserListViewModel
    /**
     * Request code that onRequestPermissionsResult matches to know the answer is for this request.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 888

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when there are no arguments or no "TYPE" key; neither branch in onViewCreated then
        // matches, so nothing loads.
        type = arguments?.getString("TYPE")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_list, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress)
        // The progress bar is tinted white; bind hides it once a result arrives.
        progressBar?.color(R.color.md_white_1000)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val context = recyclerView.context
        val llm = LinearLayoutManager(context)
        recyclerView.layoutManager = llm

        // Removes any scroll listeners left on the list.
        recyclerView.clearOnScrollListeners()
        recyclerView.addItemDecoration(SimpleDividerItemDecoration(context, false))

        // A null animator turns off item change animations.
        recyclerView.itemAnimator = null

        recyclerView.adapter = SearchAdapter(context!!)

        // Loading starts with each new view, whose empty adapter it fills; every result goes
        // through bind, which looks up the views only when it runs.
        when (type) {
            "Contact" -> {
                getContacts()
            }
            "Suggest" -> {
                getSuggestions()
            }
        }
    }

    private fun bind(users: ArrayList<User>?){

        // Results can arrive from network or observer callbacks, so view work is posted to the UI
        // thread. With no activity attached or no view, the update is dropped.
        activity?.runOnUiThread {
            // After onDestroyView the view is null and requireView would throw, so late results
            // are ignored.
            if (view == null) return@runOnUiThread
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progress)
            progressBar?.visibility = View.GONE

            // The cast relies on the SearchAdapter set in onViewCreated.
            var recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            if(recyclerView != null) {
                (recyclerView.adapter as SearchAdapter).clear()

                // Null and empty lists are treated the same, so a failed load, such as failed()
                // calling bind(null), clears the list and shows the empty text.
                if (!users.isNullOrEmpty()) {
                    (recyclerView.adapter as SearchAdapter).addItems(users)
                } else {
                    val tvEmpty = requireView().findViewById<CustomTextView>(R.id.tv_empty)
                    if(tvEmpty != null) {
                        tvEmpty?.visibility = View.VISIBLE
                        tvEmpty?.text = getString(R.string.empty_user)
                    }
                }
                (recyclerView.adapter as SearchAdapter).notifyDataSetChanged()
            }
        }
    }

    private fun getSuggestions() {
        // Uses the shared header for the request; both callbacks end in bind, so the progress bar
        // is hidden in either case.
        ServiceGenerator.getSuggestedUsers(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
            override fun succeed(result: ArrayList<User>?) {
                bind(result)
            }

            override fun failed() {
                bind(null)
            }
        })
    }

    private fun getContacts() {
        // Runtime permission checks apply from API 23; on older versions the permission is granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing activity also leads to a request; loading then resumes from
            // onRequestPermissionsResult once the permission is granted.
            if (activity == null || activity!!.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSIONS_REQUEST_READ_CONTACTS)
                return
            }
        }

        acceptContact()
        // Shows the contacts cached in Session at once, while the task below reads fresh ones.
        Session.contactList?.let {
            bindContacts(it)
        }
        // Without an activity there is no content resolver, so no task starts.
        activity?.let {
            val response: ContactTask.AsyncResponse = object : ContactTask.AsyncResponse {
                override fun processFinish(output: ArrayList<Contact>) {
                    // Caches the fresh list so a later load can show it immediately.
                    Session.contactList = output
                    bindContacts(output)
                }
            }
            ContactTask(it.contentResolver, response).execute()
        }
    }

    private fun bindContacts(contacts : ArrayList<Contact>){
        // Each call makes a new view model and replaces the previous one, so with a cached list
        // this runs twice.
        viewModel = RegisteredUserListViewModel(
            YiimApp.instance!!,
            ServiceGenerator.header, ContactsList(contacts))
        // Observing with the fragment as lifecycle owner delivers changes only while it is started
        // and removes the observer when it is destroyed.
        viewModel.registeredUserObservable!!.observe(this, object : Observer<ArrayList<User>> {

            override fun onChanged(list: ArrayList<User>?) {
                bind(list)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked, since only one permission is requested; on denial
        // nothing further loads.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getContacts()
            // By this point getContacts has already called acceptContact and set the Session flag,
            // so this call does nothing.
            acceptContact()
        }
    }

    private fun acceptContact() {
        // The Session flag makes this run once; every later call skips it.
        if(!Session.acceptContact) {
            val userBody = UserInfo(accept_contact = true)
            // With a null callback the server's reply is not handled, and the flag below is set
            // whatever the outcome.
            ServiceGenerator.patchMe(ServiceGenerator.header, userBody, null)
            Session.acceptContact = true
            // Also records the consent as an Amplitude user property.
            Amplitude.getInstance().setUserProperties(JSONObject("{ \"accept_contact\" : \"true\" }"))
        }
    }

    companion object {
        /**
         * type should be "Contact" or "Suggest" to trigger a load when the view is created.
         */
        fun newInstance(type: String): UserListFragment {
            // Passing the type through arguments lets it survive fragment recreation, which a
            // constructor parameter would not.
            val fragment = UserListFragment()
            val bundle = Bundle()
            bundle.putString("TYPE", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
