/*
 * Tests the Search tab, the suggestions screen and the user-list screen against LocalApi.store,
 * which is reset before each test. Accounts are made on the server with account and follow, the
 * app is signed in with signIn, and screens are built by Robolectric; results are read from the
 * store or from the rows the lists show. To find a row, each RecyclerView is first laid out at a
 * fixed 1000 by 4000 size, then searched for a row showing an exact text such as "@alice".
 * Activity starts are checked through opened, which also waits past the app's double-launch guard
 * so the next tap is not ignored.
 */
package com.galdaza.yiim

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.activities.SuggestionActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.activities.UsersActivity
import com.galdaza.yiim.fragments.SearchFragment
import com.galdaza.yiim.fragments.UserListFragment
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_search.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 13: the Search tab (active users, search by username), friend suggestions and the user lists. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Before
    fun setUp() {
        // Each test starts from an empty store.
        LocalApi.store.reset()
        // Every source played through the shadow MediaPlayer gets a 500 ms duration, so playback
        // has the media info it needs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    @Test
    fun activeUsersOpenMessageAndWizzOncePerRow() {
        signIn("me-ext", "myself")
        val (_, alice) = account("alice-ext", "alice")
        val (bobToken, bob) = account("bob-ext", "bobby")
        follow(alice, bob)
        LocalApi.store.setLastActive(bob, 60)
        val search = searchTab(mainScreen())
        waitUntil { row(search, "@bobby") != null }

        row(search, "@alice")!!.findViewById<View>(R.id.base_layout).performClick()
        // userOf reads the id either from the USER JSON extra or from ID, so either way of opening
        // the profile passes.
        assertEquals(alice, userOf(opened(UserActivity::class.java)))
        row(search, "@alice")!!.findViewById<View>(R.id.message).performClick()
        val message = opened(MessageActivity::class.java)
        // The message button opens the composer in ASK mode addressed to alice.
        assertEquals("ASK", message.getStringExtra("TYPE").toString())
        assertEquals(alice, message.getStringExtra("ID"))

        row(search, "@bobby")!!.findViewById<View>(R.id.wizz).performClick()
        // Three seconds of looper time pass so the wizz's delayed work runs before the server is
        // checked.
        idle(3000)
        waitUntil { wizzesOf(bobToken) == 1 }
        // The wizz vibrates for 1000 ms.
        assertEquals(1000L, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator::class.java)).milliseconds)
        // A second wizz to the same user is refused: the limit toast shows and bob still has only
        // one WIZZ notification.
        row(search, "@bobby")!!.findViewById<View>(R.id.wizz).performClick()
        idle(3000)
        assertEquals(search.getString(R.string.wizz_limit), ShadowToast.getTextOfLatestToast())
        assertEquals(1, wizzesOf(bobToken))
    }

    @Test
    fun noActiveUserShowsTheSharePromptThatOpensTheShareSheet() {
        signIn("me-ext", "myself")
        val search = searchTab(mainScreen())
        // With nobody active, the list is empty and the share prompt shows.
        waitUntil { search.tv_share.visibility == View.VISIBLE }
        search.tv_share.performClick()
        idle(500)
        // The prompt opens a dialog that offers the Instagram share entry.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(search.getString(R.string.SHARE_INSTA)))
    }

    @Test
    fun searchByUsername() {
        signIn("me-ext", "myself")
        val (_, alice) = account("alice-ext", "alice")
        follow(alice)
        val (_, carol) = account("carol-ext", "carolyn")
        val search = searchTab(mainScreen())
        waitUntil { row(search, "@alice") != null }

        // "ca" has fewer than three letters, so after a second the list still holds only the
        // active user alice.
        search.et_search.setText("ca")
        idle(1000)
        assertEquals(listOf("@alice"), usernames(search.recycler_view))

        // A full username searches the server and replaces the list with the match.
        search.et_search.setText("carolyn")
        idle(300)
        waitUntil { usernames(search.recycler_view) == listOf("@carolyn") }
        row(search, "@carolyn")!!.findViewById<View>(R.id.base_layout).performClick()
        assertEquals(carol, userOf(opened(UserActivity::class.java)))

        // A name nobody has empties the list.
        search.et_search.setText("nobody-here")
        idle(300)
        waitUntil { usernames(search.recycler_view).isEmpty() }
    }

    @Test
    fun queryCutBelowThreeLettersKeepsTheActiveUsers() {
        signIn("me-ext", "myself")
        val (_, alice) = account("alice-ext", "alice")
        follow(alice)
        account("carol-ext", "carolyn")
        val search = searchTab(mainScreen())
        waitUntil { row(search, "@alice") != null }

        // "car" starts a search, and 100 ms later the query is cut to "ca".
        search.et_search.setText("car")
        idle(100)
        search.et_search.setText("ca")
        idle(300)
        // Over two seconds the list must never differ from ["@alice"], so late results for "car"
        // must not replace the active users.
        assertFalse(settles(2000) { usernames(search.recycler_view) != listOf("@alice") })
    }

    @Test
    fun failedActiveUsersStopTheSpinnersAndSaySo() {
        signIn("me-ext", "myself")
        // With the active-users answer emptied once, the spinner must stop and the error toast
        // show.
        LocalApi.store.answerEmptyOnce("users/active")
        val search = searchTab(mainScreen())
        waitUntil { search.progress.visibility != View.VISIBLE }
        assertEquals(search.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast())

        LocalApi.store.answerEmptyOnce("users/active")
        // A pull is imitated by setting the refreshing state and calling onRefresh; the second
        // emptied answer must still end the refresh.
        search.swipe_refresh.isRefreshing = true
        search.onRefresh()
        waitUntil { !search.swipe_refresh.isRefreshing }
    }

    @Test
    fun failedSuggestionsShowTheEmptyText() {
        signIn("me-ext", "myself")
        LocalApi.store.answerEmptyOnce("users/suggested")
        val screen = Robolectric.buildActivity(SuggestionActivity::class.java).setup().get()
        // The fragment is told apart by its TYPE argument "Suggest" and waited on until its view
        // exists.
        waitUntil { screen.supportFragmentManager.fragments.any { it is UserListFragment && it.arguments?.getString("TYPE") == "Suggest" && it.view != null } }
        val suggest = screen.supportFragmentManager.fragments.first { it is UserListFragment && it.arguments?.getString("TYPE") == "Suggest" }
        // A failed load shows the empty text and hides the progress bar.
        waitUntil { suggest.requireView().findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, suggest.requireView().findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun suggestionsAndContactsFollowAndUnfollow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // PhoneContacts is registered under the contacts authority, so the app reads its one
        // contact as the device's.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        signIn("me-ext", "myself")
        val (_, dave) = account("dave-ext", "dave")
        // carol signs up by phone number only; it is the contact's number written without spaces.
        val carolToken = JsonParser.parseString(LocalApi.store.signIn(null, "+33600000042", "FR", "fr").body()).asJsonObject.get("token").asString
        LocalApi.store.patchMe(LocalApi.store.caller(carolToken), JsonParser.parseString("{\"username\":\"carol\"}").asJsonObject)
        val search = searchTab(mainScreen())
        search.suggestions.performClick()
        val screen = Robolectric.buildActivity(SuggestionActivity::class.java, opened(SuggestionActivity::class.java)).setup().get()
        // Two UserListFragments, suggestions and contacts, must both have views before rows are
        // searched.
        waitUntil { screen.supportFragmentManager.fragments.count { it is UserListFragment && it.view != null } == 2 }
        val (suggest, contacts) = listOf("Suggest", "Contact").map { type ->
            screen.supportFragmentManager.fragments.first { it is UserListFragment && it.arguments?.getString("TYPE") == type } }

        waitUntil { row(suggest, "@dave") != null }
        val toggle = row(suggest, "@dave")!!.findViewById<View>(R.id.follow)
        // The same toggle follows and then unfollows; the server's following list is checked after
        // each tap.
        toggle.performClick()
        waitUntil { followingOfMe().contains(dave) }
        toggle.performClick()
        waitUntil { !followingOfMe().contains(dave) }

        waitUntil { row(contacts, "@carol") != null }
        // The contacts list holds only carol, found through the matching phone number.
        assertEquals(listOf("@carol"), usernames(contacts.requireView().findViewById(R.id.recycler_view)))
    }

    @Test
    fun followersFollowingAndBlockedListsOpenEachUser() {
        val me = signIn("me-ext", "myself")
        val (aliceToken, alice) = account("alice-ext", "alice")
        val (_, bob) = account("bob-ext", "bobby")
        val (_, eve) = account("eve-ext", "eve")
        follow(bob)
        LocalApi.store.follow(LocalApi.store.caller(aliceToken), me._id!!, true)
        LocalApi.store.block(LocalApi.store.caller(com.galdaza.yiim.utils.prefs.Session.token), eve, true)

        // Blocked is opened with an empty USER_ID, while the other two lists are opened for my id.
        for ((type, id, username) in listOf(Triple("Followers", me._id!!, "@alice"), Triple("Following", me._id!!, "@bobby"), Triple("Blocked", "", "@eve"))) {
            val intent = Intent(RuntimeEnvironment.getApplication(), UsersActivity::class.java).putExtra("USER_ID", id).putExtra("TYPE", type)
            val screen = Robolectric.buildActivity(UsersActivity::class.java, intent).setup().get()
            waitUntil { usernames(screen.findViewById(R.id.recycler_view)) == listOf(username) }
            row(screen.window.decorView, username)!!.findViewById<View>(R.id.base_layout).performClick()
            // Each row must open the user it shows.
            assertEquals(mapOf("Followers" to alice, "Following" to bob, "Blocked" to eve)[type], userOf(opened(UserActivity::class.java)))
        }
    }

    @Test
    fun theListsHideTheEmptyTextOnceFilledAndEndAFailedRefresh() {
        signIn("me-ext", "myself")
        val (eveToken, _) = account("eve-ext", "eve")
        val (carolToken, carol) = account("carol-ext", "carol")
        val followers = Robolectric.buildActivity(UsersActivity::class.java, Intent(RuntimeEnvironment.getApplication(), UsersActivity::class.java)
                .putExtra("USER_ID", carol).putExtra("TYPE", "Followers")).setup().get()
        val empty = followers.findViewById<View>(R.id.tv_empty)
        waitUntil { empty.visibility == View.VISIBLE }
        // The layout is fetched as a SmartRefreshLayout because the activity's onRefresh takes
        // one.
        val layout = followers.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.swipe_refresh)

        // eve follows carol meanwhile: a pull lists her, and the empty text goes
        LocalApi.store.follow(LocalApi.store.caller(eveToken), carol, true)
        followers.onRefresh(layout)
        waitUntil { usernames(followers.findViewById(R.id.recycler_view)) == listOf("@eve") }
        assertEquals(View.GONE, empty.visibility)

        // carol's account is deleted meanwhile: the refresh fails, and ends
        LocalApi.store.deleteAccount(LocalApi.store.caller(carolToken))
        layout.isRefreshing = true
        followers.onRefresh(layout)
        // The followers request now fails, and the refresh indicator must still be turned off.
        waitUntil { !layout.isRefreshing }
    }

    /** Device contacts: one contact whose phone number belongs to a registered user. */
    internal class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Any URI under the phone-number URI gets one number row; every other query gets one
         * contact with id 1, name Carol and a phone number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+33 6 00 00 00 42")) }
            else MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER))
                .apply { addRow(arrayOf("1", "Carol", 1)) }
        /**
         * Type lookups and writes are not supported: they return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Another account on the server: its token and id. */
    private fun account(externalId: String, username: String): Pair<String, String> {
        val token = JsonParser.parseString(LocalApi.store.signIn(externalId, null, "FR", "fr").body()).asJsonObject.get("token").asString
        // The username and full name are set to the same value.
        LocalApi.store.patchMe(LocalApi.store.caller(token), JsonParser.parseString("{\"username\":\"$username\",\"fullname\":\"$username\"}").asJsonObject)
        return token to LocalApi.store.userIdOfToken(token)
    }

    private fun follow(vararg ids: String) =
        ids.forEach { LocalApi.store.follow(LocalApi.store.caller(com.galdaza.yiim.utils.prefs.Session.token), it, true) }

    private fun followingOfMe(): List<String> {
        // Ids of the users the signed-in account follows, as the server lists them.
        return JsonParser.parseString(LocalApi.store.followList(LocalApi.store.caller(com.galdaza.yiim.utils.prefs.Session.token), "me", true).body()).asJsonArray.map { it.asJsonObject.get("_id").asString }
    }

    private fun wizzesOf(token: String): Int =
        JsonParser.parseString(LocalApi.store.notifications(LocalApi.store.caller(token)).body()).asJsonArray.count { it.asJsonObject.get("kind").asString == "WIZZ" }

    private fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun searchTab(main: MainActivity): SearchFragment {
        main.btn_search.performClick()
        // Waits until the tab's SearchFragment has a view, then returns the first one.
        waitUntil { main.supportFragmentManager.fragments.any { it is SearchFragment && it.view != null } }
        return main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().first()
    }

    /**
     * Advances the main looper's fake clock by ms, running every task due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The next started activity, which must be of [type]; then lets the app's one-second guard against double launches pass. */
    private fun opened(type: Class<out Activity>): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        // 1100 ms is just past the one-second guard.
        idle(1100)
        return intent
    }

    private fun userOf(intent: Intent): String =
        intent.getStringExtra("USER")?.let { JsonParser.parseString(it).asJsonObject.get("_id").asString } ?: intent.getStringExtra("ID")!!

    /**
     * Null while the fragment has no view.
     */
    private fun row(fragment: androidx.fragment.app.Fragment, text: String): View? = fragment.view?.let { row(it, text) }

    /** The list row that shows [text]. */
    private fun row(root: View, text: String): View? {
        // Lists are laid out first so their rows exist to be searched.
        lists(root).forEach { layOut(it) }
        val tv = find(root) { it is TextView && it.text.toString() == text } ?: return null
        var v: View = tv
        // Climbs until the view whose parent is the RecyclerView, which is the row; null if the
        // text is not inside a list.
        while (v.parent !is RecyclerView) v = v.parent as? View ?: return null
        return v
    }

    /**
     * Depth-first: the view itself is tested before its children, in child order, and the first
     * match wins.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /**
     * Collects RecyclerViews without looking inside them.
     */
    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays [list] out tall enough for all its rows to be there. */
    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
    }

    /** The "@username" texts of the rows of [list]. */
    private fun usernames(list: RecyclerView): List<String> {
        layOut(list)
        // Only rows currently attached are read; each gives its first visible text starting with
        // "@", and rows without one are skipped.
        return (0 until list.childCount).mapNotNull { i ->
            find(list.getChildAt(i)) { it is TextView && it.visibility == View.VISIBLE && it.text.startsWith("@") }?.let { (it as TextView).text.toString() }
        }
    }
}
