/*
 * Drives MainActivity under Robolectric against the in-process LocalApi store. Each test seeds
 * users and posts through LocalApi.store, builds the activity, then clicks views and checks the
 * screens it launches, the RxBus events and the store's state. The store is reset before every
 * test. startMain waits until the BucketFragment pager reports more than three pages, because
 * page(main, i) reads pages 0 to 3 from that pager's adapter: 0 the articles, 1 the Yiim posts, 2
 * the followed users' posts, 3 the chosen interest. Looper time moves only through pass, so a test
 * calls pass between launches before checking the next started activity.
 */
package com.galdaza.yiim

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.galdaza.yiim.activities.CommentArticlesActivity
import com.galdaza.yiim.activities.HomeActivity
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.adapters.ArticlesItem
import com.galdaza.yiim.fragments.BucketFragment
import com.galdaza.yiim.fragments.NewFeedFragment
import com.galdaza.yiim.fragments.NotificationsFragment
import com.galdaza.yiim.fragments.ProfileFragment
import com.galdaza.yiim.fragments.SearchFragment
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_message_composer.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * Id of the account that a first start makes the new user follow;
 * firstStartFollowsAdminAndAsksForCertification looks for it in the follow list and checks
 * notif_enabled on it.
 */
private const val ADMIN = "5b560dd37b2909ce986ecfa9"

/** Runs the main looper's clock on by [ms] (press animations, the 1 s launch guard of ActivityUtils). */
private fun pass(ms: Long = 1_100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Id of the signed-in user, resolved by the store from the current Session token rather than read
 * from Session.user.
 */
private fun meId(): String = LocalApi.store.userIdOfToken(Session.token)

/**
 * Titles of the rows of the sheet now shown, read from each row's R.id.text view; used to check
 * that an action is absent.
 */
private fun sheetTitles(): List<String> = sheetItems().map { it.findViewById<TextView>(R.id.text).text.toString() }

/** How many subscriptions the app's RxBus holds. */
private fun busSubscriptions(): Int {
    // Reads RxBus's private publisher field by reflection, then the subscribers AtomicReference of
    // that RxJava PublishSubject, whose array holds one entry per live subscriber; the count
    // depends on both private field names staying as they are.
    val subject = RxBus::class.java.getDeclaredField("publisher").apply { isAccessible = true }.get(RxBus)
    val subscribers = PublishSubject::class.java.getDeclaredField("subscribers").apply { isAccessible = true }.get(subject) as AtomicReference<*>
    // An empty array gives 0.
    return (subscribers.get() as Array<*>).size
}

@RunWith(RobolectricTestRunner::class)
class MainFeedTest {

    /**
     * Clears LocalApi.store before every test, so the users, posts and reports of one test don't
     * reach the next.
     */
    @Before
    fun reset() = LocalApi.store.reset()

    /**
     * Builds and resumes MainActivity, then waits for the feed pager to report more than three
     * pages; the elvis binds before the comparison, so a missing view, adapter or count counts as
     * 0 and the wait goes on instead of throwing.
     */
    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { feed(main).view?.findViewById<ViewPager>(R.id.viewpager)?.adapter?.count ?: 0 > 3 }
        return main
    }

    /**
     * The first BucketFragment among the activity's fragments; throws NoSuchElementException if
     * the home tab's fragment doesn't exist yet.
     */
    private fun feed(main: MainActivity) = main.supportFragmentManager.fragments.first { it is BucketFragment } as BucketFragment

    /**
     * Takes page i from BucketPagerAdapter.getItem and casts it to NewFeedFragment, so every index
     * passed here must be a feed page.
     */
    private fun page(main: MainActivity, i: Int): NewFeedFragment {
        val pager = feed(main).requireView().findViewById<ViewPager>(R.id.viewpager)
        return (pager.adapter as BucketFragment.BucketPagerAdapter).getItem(i) as NewFeedFragment
    }

    /**
     * Rows currently bound in the RecyclerView of page i.
     */
    private fun pageRows(main: MainActivity, i: Int): List<View> = rows(page(main, i).requireView().findViewById(R.id.recycler_view))

    /**
     * Taps the interest chip of the first row of the feed's own list whose texts contain
     * [interest], then passes 300 ms; throws if no row shows that text.
     */
    private fun clickChip(main: MainActivity, interest: String) {
        rows(feed(main).requireView().findViewById(R.id.recycler_view)).first { interest in it.texts() }
                .findViewById<View>(R.id.interest).performClick()
        pass(300)
    }

    @Test
    fun tabsSwitchPagesScrollTopAndBadge() {
        signIn("tabs-external-id", "tina")
        // Thirty posts, enough that page 1 can scroll within the 800 px high list laid out below.
        repeat(30) { postOn(Session.token!!, "post number $it") }
        val main = startMain()
        val tabs = listOf(main.btn_search to SearchFragment::class.java, main.btn_notif to NotificationsFragment::class.java,
                main.btn_profile to ProfileFragment::class.java, main.btn_home to BucketFragment::class.java)
        // Clicks search, notifications, profile, then home, so tab i lands on pager position (i +
        // 1) % 4: search 1, notifications 2, profile 3, and home wraps back to 0.
        tabs.forEachIndexed { i, (button, screen) ->
            button.performClick(); pass(200)
            val position = (i + 1) % 4
            assertEquals(position, main.main_viewpager.currentItem)
            // instantiateItem returns the fragment the FragmentPagerAdapter holds for that
            // position, which must be of the tab's class.
            assertTrue(screen.isInstance((main.main_viewpager.adapter as androidx.fragment.app.FragmentPagerAdapter).instantiateItem(main.main_viewpager, position)))
        }

        // a second tap on the current tab publishes ScrollTop, and the feed list goes back to the top
        val scrolls = arrayListOf<ScrollTop>()
        // Collects every ScrollTop published from here on; the subscription is disposed once the
        // check is done so later events are not collected.
        val sub = RxBus.listen(ScrollTop::class.java).subscribe { scrolls.add(it) }
        clickChip(main, "Yiim")
        // Accepts 20 or 30 items so the wait does not depend on how many of the 30 posts the page
        // has loaded; row 15 exists in both cases.
        waitUntil { page(main, 1).fastAdapter.itemCount == 20 || page(main, 1).fastAdapter.itemCount == 30 }
        val list = page(main, 1).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Measures and lays the list out by hand at 1080 x 800, so scrollToPosition and
        // canScrollVertically work on real positions.
        fun layOut() { list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 800) }
        // The first layout gives the list its size, the second applies the scroll to row 15.
        layOut(); list.scrollToPosition(15); layOut()
        assertTrue(list.canScrollVertically(-1))
        // After the loop home is already the current tab, so this tap publishes ScrollTop(0)
        // instead of switching pages.
        main.btn_home.performClick()
        assertEquals(listOf(ScrollTop(0)), scrolls)
        // Layout is redone on each check so the list's return to the top is seen.
        waitUntil { layOut(); !list.canScrollVertically(-1) }
        sub.dispose()

        // RefreshNotif asks the server for the count and shows it on the badge
        serverUser("fan-external-id", "fan").let { LocalApi.store.follow(LocalApi.store.caller(it), meId(), true) }
        RxBus.publish(RefreshNotif(false))
        waitUntil { main.notif_count.visibility == View.VISIBLE }
        assertEquals("1", main.notif_count.text.toString())
    }

    @Test
    fun firstStartFollowsAdminAndAsksForCertification() {
        // A sign-in with a phone number and no external id, stored in Session by hand: token
        // first, then the parsed user.
        val answer = JsonParser.parseString(LocalApi.store.signIn(null, "+33611111111", "FR", "fr").body()).asJsonObject
        Session.token = answer.get("token").asString
        Session.signIn(Gson().fromJson(answer.get("user"), User::class.java))
        startMain()
        // The wait ends once the new user sees notif_enabled on the ADMIN account, so the
        // follow-list check after it runs on settled data.
        waitUntil { JsonParser.parseString(LocalApi.store.showUser(LocalApi.store.caller(Session.token), ADMIN).body()).asJsonObject.get("notif_enabled").asBoolean }
        assertTrue(LocalApi.store.followList(LocalApi.store.caller(Session.token), meId(), true).body().contains(ADMIN))
        assertTrue(Session.followAdmin)
        // The certification dialog is recognised by its "Link Snapchat" text among all dialogs
        // shown so far.
        assertTrue(ShadowDialog.getShownDialogs().any { "Link Snapchat" in it.window!!.decorView.texts() })
    }

    @Test
    fun userWithExternalIdGetsNoCertificationDialog() {
        // Signed in with an external id, unlike the phone sign-in above.
        signIn("certified-external-id", "cora")
        startMain()
        assertFalse(ShadowDialog.getShownDialogs().any { "Link Snapchat" in it.window!!.decorView.texts() })
    }

    /**
     * Starts the app through startApp, which must land on MainActivity, sets the latest dialog's
     * rating bar to [grade], validates, and returns the next activity the application was asked to
     * start.
     */
    private fun rate(grade: Float): Intent {
        val main = startApp()
        assertEquals(MainActivity::class.java, main.javaClass)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = grade
        dialog.findViewById<View>(R.id.button_validate).performClick()
        return shadowOf(main.application).nextStartedActivity
    }

    @Test
    fun everyTenthLaunchTheRateDialogOpensTheStoreOrTheMail() {
        signIn("rate-external-id", "rita")
        // Set one below a multiple of ten so the launch inside rate is the tenth; 19 below does
        // the same for the twentieth.
        Session.numberOfLaunch = 9
        // A grade of 5 opens the store page of the app's package and marks the app rated.
        assertEquals("market://details?id=com.galdaza.yiim", rate(5f).dataString)
        assertTrue(Session.isAppRated)

        // Clears isAppRated, which the first rating set, before the twentieth launch.
        Session.isAppRated = false
        Session.numberOfLaunch = 19
        // A grade of 2 leads to a mail chooser instead of the store.
        val chooser = rate(2f)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the mail intent in EXTRA_INTENT, whose data is a bare mailto: URI.
        assertEquals("mailto:", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun feedByInterestOpensPostsArticlesAuthorsAndLinks() {
        signIn("feed-external-id", "fred")
        val bob = serverUser("bob-external-id", "bob")
        // Bob's post goes under Music; the admin-external-id account's post is made without an
        // interest argument and is expected on the followed-users page.
        postOn(bob, "Bob plays guitar", "Music")
        postOn(serverUser("admin-external-id"), "News from the team")
        val main = startMain()
        val app = shadowOf(main.application)

        // the joined rows: recently contacted (suggested users) and most commented
        val bucket = feed(main).requireView()
        // Waits for the suggested-users list to fill before checking that both joined sections are
        // visible.
        waitUntil { rows(bucket.findViewById(R.id.rv_recently_contact)).isNotEmpty() }
        assertEquals(View.VISIBLE, bucket.findViewById<View>(R.id.ll_recently_contact).visibility)
        assertEquals(View.VISIBLE, bucket.findViewById<View>(R.id.ll_most_comment).visibility)

        // page 0: the articles; a tap opens the article, "Read" opens its link
        waitUntil { page(main, 0).fastAdapter.itemCount == 2 }
        pageRows(main, 0)[0].findViewById<View>(R.id.base_layout).performClick()
        // nextStartedActivity also takes the intent off Robolectric's queue, so the next check
        // sees only the next launch.
        assertEquals(CommentArticlesActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // Lets the launch guard end before the next tap.
        pass()
        pageRows(main, 0)[0].findViewById<View>(R.id.button_link).performClick()
        assertTrue(app.nextStartedActivity.dataString!!.startsWith("http://localhost:8089/articles/"))
        pass()

        // "Yiim": every post; a tap opens the post, the avatar opens the author
        clickChip(main, "Yiim")
        assertEquals(1, feed(main).requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        // Two posts: Bob's and the admin account's.
        waitUntil { page(main, 1).fastAdapter.itemCount == 2 }
        val bobRow = pageRows(main, 1).first { "Bob plays guitar" in it.texts() }
        bobRow.findViewById<View>(R.id.base_layout).performClick()
        val open = app.nextStartedActivity
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        // HomeActivity gets the post as a FEED_MESSAGE string extra, and its content includes the
        // post text.
        assertTrue(open.getStringExtra("FEED_MESSAGE")!!.contains("Bob plays guitar"))
        pass()
        // The same row view is tapped again, on its avatar, after the guard has passed.
        bobRow.findViewById<View>(R.id.item_user_img).performClick()
        assertEquals(UserActivity::class.java.name, app.nextStartedActivity.component!!.className)
        pass()

        // "Abos": the followed users' feed (the admin, followed on the first start)
        clickChip(main, "Abos")
        // Bob is not followed, so the page holds one row.
        waitUntil { page(main, 2).fastAdapter.itemCount == 1 }
        assertTrue("News from the team" in pageRows(main, 2)[0].texts())
        pageRows(main, 2)[0].findViewById<View>(R.id.base_layout).performClick()
        assertEquals(HomeActivity::class.java.name, app.nextStartedActivity.component!!.className)
        pass()

        // an interest: only its posts; pull to refresh brings a new one
        clickChip(main, "Music")
        waitUntil { page(main, 3).fastAdapter.itemCount == 1 }
        // The new post exists only in the store until onRefresh reloads the page.
        postOn(bob, "Bob plays drums", "Music")
        page(main, 3).onRefresh()
        waitUntil { page(main, 3).fastAdapter.itemCount == 2 }
        assertTrue(pageRows(main, 3).any { "Bob plays drums" in it.texts() })
    }

    @Test
    fun aReusedArticleRowDropsTheLogoOfThePreviousArticle() {
        signIn("logo-external-id", "lola")
        val main = startMain()
        // The first two articles must be bound before a third row is appended.
        waitUntil { page(main, 0).fastAdapter.itemCount == 2 }
        // Takes the first article as the store returns it and removes its logo field, so the
        // parsed BucketMessage has no logo.
        val noLogo = JsonParser.parseString(LocalApi.store.articles(LocalApi.store.caller(Session.token)).body()).asJsonArray[0].asJsonObject.apply { remove("logo") }
        // Appends it as row 2, after the two loaded articles; init() runs on the parsed message
        // before the item is added.
        page(main, 0).fastAdapter.add(ArticlesItem { bucketMessage = Gson().fromJson(noLogo, BucketMessage::class.java).apply { init() } })
        // The holder of the logo-less row at position 2, obtained through reboundHolder with
        // positions 0 and 2; its logo view must show no drawable.
        val row = reboundHolder(page(main, 0).requireView().findViewById(R.id.recycler_view), 0, 2) as ArticlesItem.ViewHolder
        assertEquals(null, row.iv_logo.drawable)
    }

    @Test
    fun postAStoryUnderTheChosenInterest() {
        signIn("story-external-id", "stella")
        val main = startMain()
        // Choosing Music first makes it the interest under which the post button's story is sent.
        clickChip(main, "Music")
        waitUntil { page(main, 3).view != null }
        feed(main).requireView().findViewById<View>(R.id.post).performClick()
        pass(300)
        val intent = shadowOf(main.application).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        assertEquals("STORY", intent.getStringExtra("TYPE"))
        // The composer is built from the captured intent, because Robolectric records the launch
        // but doesn't start the activity.
        val composer = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()

        // "Hi" is refused with too_short_message, while "My new song" below goes through.
        composer.message_input.setText("Hi")
        composer.send_button.performClick(); pass(300)
        assertEquals(composer.getString(R.string.too_short_message), ShadowToast.getTextOfLatestToast())

        composer.message_input.setText("My new song")
        composer.send_button.performClick(); pass(300)
        waitUntil { ShadowToast.getTextOfLatestToast() == composer.getString(R.string.story_sent) }
        // The story is stored in the Music bucket.
        assertTrue(LocalApi.store.bucket(LocalApi.store.caller(Session.token), "Music", 1).body().contains("My new song"))
        // The Music page shows the story without a manual refresh.
        waitUntil { page(main, 3).fastAdapter.itemCount == 1 }
        assertTrue("My new song" in pageRows(main, 3)[0].texts())
    }

    @Test
    fun postMenuTogglesNotificationsReportsAndDeletes() {
        signIn("menu-external-id", "mona")
        postOn(Session.token!!, "My own post")
        postOn(serverUser("other-external-id", "otto"), "Otto's post")
        val main = startMain()
        clickChip(main, "Yiim")
        waitUntil { page(main, 1).fastAdapter.itemCount == 2 }
        // Looks the row up anew on each use, because rows can be rebound after each change.
        fun row(text: String) = pageRows(main, 1).first { text in it.texts() }
        // The signed-in user's post read straight from the store's Yiim bucket, or null once it is
        // deleted.
        fun myPost() = JsonParser.parseString(LocalApi.store.bucket(LocalApi.store.caller(Session.token), "Yiim", 1).body()).asJsonArray
                .map { it.asJsonObject }.firstOrNull { it.get("text").asString == "My own post" }

        // notifications off
        row("My own post").findViewById<View>(R.id.item_btn_more).performClick()
        clickSheetItem(main.getString(R.string.STOP_NOTIF))
        // The stored post's notif_enabled turns false.
        waitUntil { !myPost()!!.get("notif_enabled").asBoolean }

        // another's post: no delete; report with a reason
        row("Otto's post").findViewById<View>(R.id.item_btn_more).performClick()
        assertFalse(main.getString(R.string.DELETE) in sheetTitles())
        // Report opens a second list of reasons, from which insults is picked.
        clickSheetItem(main.getString(R.string.REPORT))
        clickSheetItem(main.getString(R.string.REPORT_INSULTS))
        // The store counts exactly one report.
        waitUntil { LocalApi.store.reportCount() == 1 }
        assertEquals(main.getString(R.string.MSG_REPORTED), ShadowToast.getTextOfLatestToast())

        // own post: delete, on the server and in the list
        row("My own post").findViewById<View>(R.id.item_btn_more).performClick()
        clickSheetItem(main.getString(R.string.DELETE))
        // Both the store and the list must change: the post is gone from the store and page 1 has
        // lost exactly one row.
        waitUntil { myPost() == null && page(main, 1).fastAdapter.itemCount == 1 }
        assertNotNull(row("Otto's post"))
    }

    @Test
    fun deletingTwoPostsOneAfterTheOtherRemovesBoth() {
        signIn("twice-external-id", "tess")
        // Eight posts, so the first and last rows are different posts.
        repeat(8) { postOn(Session.token!!, "post number $it") }
        val main = startMain()
        clickChip(main, "Yiim")
        waitUntil { page(main, 1).fastAdapter.itemCount == 8 }
        // the first row, then the last, each deleted from its own post screen
        val doomed = pageRows(main, 1).let { listOf(it.first(), it.last()) }
        // Keeps each doomed row's post text, found by its "post number" prefix, for the final
        // check.
        val texts = doomed.map { row -> row.texts().first { it.startsWith("post number") } }
        // Each tap's intent is taken at once, and pass then lets the launch guard end so the
        // second tap also starts an activity.
        val posts = doomed.map { row ->
            row.findViewById<View>(R.id.base_layout).performClick()
            shadowOf(main.application).nextStartedActivity.also { pass() }
        }
        posts.forEachIndexed { i, post ->
            val home = Robolectric.buildActivity(HomeActivity::class.java, post).setup().get()
            home.findViewById<View>(R.id.btn_more).performClick(); pass()
            clickSheetItem(home.getString(R.string.DELETE))
            // After deletion i the list holds 7 - i rows, so 7 and then 6, and HomeActivity must
            // be finishing.
            waitUntil { home.isFinishing && page(main, 1).fastAdapter.itemCount == 7 - i }
        }
        assertTrue(pageRows(main, 1).none { row -> texts.any { it in row.texts() } })
    }

    @Test
    fun aFailedFeedShowsTheEmptyViewAndEndsTheRefresh() {
        signIn("fail-external-id", "fay")
        // The store answers the articles request with an empty body once, so the first load fails.
        LocalApi.store.answerEmptyOnce("articles")
        val articles = page(startMain(), 0)
        waitUntil { articles.view?.findViewById<View>(R.id.empty)?.visibility == View.VISIBLE }
        // After the failure the progress view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, articles.requireView().findViewById<View>(R.id.progress).visibility)

        val swipe = articles.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // A second empty answer for the refresh; the swipe is set refreshing by hand, as a pull
        // would.
        LocalApi.store.answerEmptyOnce("articles")
        swipe.isRefreshing = true
        articles.onRefresh()
        // The failed refresh must still stop the spinner.
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun pausingAndResumingKeepsOneSetOfBusSubscriptions() {
        signIn("resume-external-id", "remy")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // Also waits for page 1's view, so its subscriptions are made before counting.
        waitUntil { feed(main).view?.findViewById<ViewPager>(R.id.viewpager)?.adapter?.count ?: 0 > 3 && page(main, 1).view != null }
        // Gives pending work 300 ms before the baseline count is taken.
        pass(300)
        val subscriptions = busSubscriptions()
        // Two pause and resume cycles; a subscription added on resume and not disposed on pause
        // would raise the count.
        repeat(2) { screen.pause().resume() }
        assertEquals(subscriptions, busSubscriptions())
    }

    @Test
    fun shortcutDialogOfAUserJustFollowedSaysAdded() {
        signIn("shortcut-external-id", "sam")
        serverUser("bob-external-id", "bob")
        val main = startMain()
        val recent = feed(main).requireView().findViewById<RecyclerView>(R.id.rv_recently_contact)
        waitUntil { rows(recent).isNotEmpty() }
        // A long press on the first suggested user opens the shortcut dialog, and its ADD entry
        // follows that user.
        rows(recent)[0].performLongClick()
        clickDialogEntry(main.getString(R.string.ADD))
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.ADDED) }
        rows(recent)[0].performLongClick()
        // Reopening the dialog must show ADDED on its follow view.
        assertEquals(main.getString(R.string.ADDED), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.follow).text.toString())
    }
}
