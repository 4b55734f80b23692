/*
 * Builds a find-friends screen with a full-screen layout, a back button, and two pager tabs that
 * each hold a UserListFragment. The fragments are created with "Suggest" or "Contact" to select
 * their list. The pager is attached in onPostCreate, after onCreate has set up the toolbar and
 * status bar. The companion also defines ContactTask, which reads contacts on a background thread
 * and hands the list to an AsyncResponse on the main thread.
 */
package com.galdaza.yiim.activities

import android.content.ContentResolver
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.galdaza.yiim.R
import com.galdaza.yiim.fragments.UserListFragment
import com.galdaza.yiim.model.Contact
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.extensions.color

import kotlinx.android.synthetic.main.activity_search.*

class SuggestionActivity : BaseActivity() {
    private val mHandler: Handler = Handler()


    // Pages are tied to positions 0 and 1, and getCount gives 2, so the pager never reaches the
    // plain Fragment fallback.
    class SuggestionsPagerAdapter(fragmentManager: FragmentManager, val context: Context) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> UserListFragment.newInstance("Suggest")
                1 -> UserListFragment.newInstance("Contact")
                else -> Fragment()
            }

        }

        // Supplies the tab labels; positions outside 0 and 1 get no title.
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return context.getString(R.string.SUGGESTED)
                1 -> return context.getString(R.string.CONTACTS)
            }
            return null
        }

        override fun getCount(): Int {
            return 2
        }
    }

    companion object {
        fun newInstance(): SuggestionActivity {
            return SuggestionActivity()
        }

        /**
         * doInBackground runs Contact.getContactList off the main thread, and onPostExecute passes
         * its result to the delegate on the main thread.
         */
        class ContactTask(cr: ContentResolver, private var delegate: AsyncResponse)
            : AsyncTask<Void, Void, ArrayList<Contact>>() {

            interface AsyncResponse {
                fun processFinish(output: ArrayList<Contact>)
            }

            private var contentResolver: ContentResolver = cr

            override fun doInBackground(vararg params: Void): ArrayList<Contact>? {
                // contentResolver is non-null, so the let block always runs.
                return contentResolver?.let { Contact.getContactList(it) }
            }

            override fun onPostExecute(result: ArrayList<Contact>) {
                delegate?.processFinish(result)

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setUpStatusBar(base_layout, R.color.transparent, true)
        val decorView = window.decorView
        // The layout extends under the status bar and stays stable when the bars change; the
        // toolbar padding below moves it back out from under the status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0)
        tv_title.text = getString(R.string.FIND_FRIENDS)
        color(progress, R.color.md_white_1000)
        button_left.visibility = View.VISIBLE
        button_left.setOnClickListener { onBackPressed() }

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The pager adapter needs the activity as a Context to resolve the tab titles.
        viewpager.adapter = supportFragmentManager?.let { SuggestionsPagerAdapter(it, this) }
        tab_layout?.let {
            it.setupWithViewPager(viewpager)
            // The indicator and the selected tab text are black, and unselected tab text is grey.
            it.setSelectedTabIndicatorColor(Color.parseColor("#000000"))
            it.setTabTextColors(Color.parseColor("#BDBDBD"), Color.parseColor("#000000"))

        }
    }
}
