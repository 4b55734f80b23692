/*
 * Hosts the app's four main tabs in a pager, drives the bottom tab buttons and handles in-app coin
 * purchases. onCreate builds the layout and the billing clients, and the first onPostResume wires
 * the pager, the buttons and any notification carried by the launching intent. onStart subscribes
 * to purchase updates and to bus events for notification refreshes and purchase requests, and
 * onStop drops these subscriptions. mCurrentPosition is shared by the tab switching, the badge
 * logic and the notification routing, so it must always match the selected pager page.
 */
package com.galdaza.yiim.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.gen.rxbilling.client.RxBilling
import com.gen.rxbilling.client.RxBillingImpl
import com.gen.rxbilling.lifecycle.Connectable
import com.gen.rxbilling.lifecycle.arch.BillingConnectionManager
import com.galdaza.yiim.R
import com.galdaza.yiim.fragments.BucketFragment
import com.galdaza.yiim.fragments.NotificationsFragment
import com.galdaza.yiim.fragments.ProfileFragment
import com.galdaza.yiim.fragments.SearchFragment
import com.galdaza.yiim.model.Billing
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.components.NonSwipeableViewPager
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadImgCircleNoCenterCrop
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Response

class MainActivity : BaseActivity() {
    private val TAG = MainActivity::class.java.simpleName
    /**
     * Index of the selected tab, 0 to 3 as laid out by YiimPagerAdapter; it starts at 0 because
     * the pager opens on the first page.
     */
    private var mCurrentPosition = 0
    private lateinit var rxBilling: RxBilling
    private lateinit var rxBillingFlow: com.gen.rxbilling.flow.RxBillingFlow
    /**
     * Makes the setup in onPostResume run once, on the first resume only.
     */
    private var init = true
    /**
     * Set when the badge shows unread items while another tab is selected, so the next tap on the
     * notifications button asks that tab to reload.
     */
    var needRefreshNotif: Boolean = false
    /**
     * Holds the billing subscriptions; it is cleared, not disposed, in onStop so onStart can add
     * to it again.
     */
    private val disposable = CompositeDisposable()
    private var notifDisposable: Disposable? = null
    private var billingDisposable: Disposable? = null

    /**
     * Routes a notification delivered to the already running activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveNotification(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val decorView = window.decorView
        // Lets content draw behind the status bar, which is then made transparent below.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        setUpStatusBar(base_layout, R.color.transparent, true)

        setUpBtnProfile(Session.user?.thumbnail)


        // Session.init runs only on the first login; the flag is cleared so later launches skip
        // it.
        if (Session.firstLogin) {
            Session.init()
            Session.firstLogin = false
        }
        // Must run here, before onStart, because onStart subscribes through rxBilling, which this
        // call assigns.
        initBillingPrices()

        // The follow requests are sent once; the flag is set by followAdmin itself.
        if (!Session.followAdmin)
            followAdmin()

        if (Session.user?.externalId == null)
            DialogHelper.showCertificationDialog(this@MainActivity)
    }

    override fun onPostResume() {
        super.onPostResume()
        // The pager and the listeners are set up here instead of in onCreate, and
        // receiveNotification(null) reads the launching intent at this point.
        if (init) {
            Session.userUpdate()
            showRatingPopup()
            init = false
            setupViewPager()
            setupListeners()
            receiveNotification(null)
        }
    }

    override fun onStart() {
        super.onStart()

        // Each completed purchase is consumed so the same coin pack can be bought again, and only
        // after consumption is the user patched with the pack size and order id.
        disposable.add(rxBilling.observeUpdates()
                .subscribe({ purchasesUpdate ->
                    purchasesUpdate.purchases.forEach { sku ->

                        // The pack size is read from the product id
                        val pack = when {
                            // For example, "pack_coins_10" gives 10, "pack_coins_15" gives 15, and
                            // any id containing neither, such as "pack_coins_5", falls back to 5.
                            sku.sku.contains("10") -> 10
                            sku.sku.contains("15") -> 15
                            else -> 5
                        }

                        disposable.add(rxBilling.consumeProduct(sku.purchaseToken)
                                .subscribe({
                                    Answers.getInstance().logCustom(CustomEvent("[REVEAL] Buy Coins")
                                            .putCustomAttribute("Type", "NotifVC/UserVC")
                                            .putCustomAttribute("Pack", pack))
                                    // Only the last two positional fields are set, the pack size
                                    // and the purchase order id; the rest stay null.
                                    patchUser(UserInfo(null, null, null, null,
                                            null, null, null,
                                            null, null, null,
                                            null, null, null,
                                            null, null, null,
                                            null, pack, sku.orderId))
                                }, {} ))
                    }

                }, {}))

        // Only events with refresh false reload the badge count, so the RefreshNotif(true) events
        // this activity publishes do not trigger it.
        notifDisposable = RxBus.listen(RefreshNotif::class.java).subscribe { notifRefresh ->
            if (!notifRefresh.refresh)
                notifCount(notifRefresh.forceZero)
        }

        // A Billing event carrying 10 starts the purchase flow for "pack_coins_10", the same
        // naming used by the price query in initBillingPrices.
        billingDisposable = RxBus.listen(Billing::class.java).subscribe { (pack) ->
            disposable.add(rxBilling.launchFlow(this,
                    BillingFlowParams.newBuilder()
                            .setSku("pack_coins_$pack")
                            .setType(BillingClient.SkuType.INAPP)
                            .build())
                    .subscribe({ }, {}))
        }

    }

    /**
     * Runs before super.onStop so no callback reaches the activity after it stops.
     */
    override fun onStop() {
        disposable.clear()
        notifDisposable?.dispose()
        billingDisposable?.dispose()
        super.onStop()
    }

    /**
     * Public so other code can refresh the avatar on the profile button after the photo changes.
     */
    fun setUpBtnProfile(photo: String?) {
        val profileView: ImageView = findViewById(R.id.btn_profile)
        profileView.loadImgCircleNoCenterCrop(photo, R.drawable.default_user)
    }

    private fun setupViewPager() {
        main_viewpager.adapter = YiimPagerAdapter(supportFragmentManager)
        // With the limit at 3, all four pages stay created whichever one is selected.
        main_viewpager.offscreenPageLimit = 3

        main_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Keeps the button icons in sync when the page changes without a button tap.
            override fun onPageSelected(position: Int) { switchPosition(null, position)}

            override fun onPageScrollStateChanged(state: Int) { }
        })
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.btn_home)
                .setOnClickListener {
                    switchPosition(it, 0)
                }
        findViewById<ImageView>(R.id.btn_search).setOnClickListener {
            switchPosition(it, 1)
        }
        // Tapping the notifications tab hides the badge and, if a reload is pending, publishes it
        // once before switching.
        findViewById<ImageView>(R.id.btn_notif).setOnClickListener {
            notif_count.visibility = View.GONE
            if(needRefreshNotif){
                RxBus.publish(RefreshNotif(true))
                needRefreshNotif = false
            }
            switchPosition(it, 2)
        }
        findViewById<ImageView>(R.id.btn_profile).setOnClickListener {
            switchPosition(it, 3)
        }
    }

    /**
     * v is null when the call does not come from a tap; then the press animation is skipped.
     */
    private fun switchPosition(v: View?, position: Int) {

        if (v != null) {
            v.animate()?.scaleXY(0.95f)?.setDuration(50)
                    ?.withEndAction { v.animate()?.scaleXY(1f)?.setDuration(50) }
        }

        // Restores the outline icon of the old tab, selects the new page without animation and
        // fills the new tab's icon; tapping the tab that is already selected only publishes
        // ScrollTop for that page.
        if (mCurrentPosition != position) {
            when (mCurrentPosition) {
                0 -> btn_home.setFromDrawable(R.drawable.ic_bb_home)
                1 -> btn_search.setFromDrawable(R.drawable.ic_bb_search)
                2 -> btn_notif.setFromDrawable(R.drawable.ic_bb_notif)
                3 -> profile_active.visibility = View.GONE
            }

            main_viewpager.setCurrentItem(position, false)
            when (position) {
                0 -> btn_home.setFromDrawable(R.drawable.ic_bb_home_full)
                1 -> btn_search.setFromDrawable(R.drawable.ic_bb_search_full)
                2 -> btn_notif.setFromDrawable(R.drawable.ic_bb_notif_full)
                3 -> profile_active.visibility = View.VISIBLE
            }

        } else
            RxBus.publish(ScrollTop(position))
        mCurrentPosition = position
    }

    /**
     * Throws KauException when the id resolves to no drawable, instead of setting a null image.
     */
    private fun ImageView.setFromDrawable(id: Int) {
        val drawable: Drawable = ContextCompat.getDrawable(this@MainActivity, id)
                ?: throw KauException("Drawable with id $id not found")
        setImageDrawable(drawable)
    }

    /**
     * Page indices here must match the button indices used by setupListeners and switchPosition; a
     * position outside 0 to 3 gives an empty Fragment.
     */
    class YiimPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> BucketFragment()
            1 -> SearchFragment()
            2 -> NotificationsFragment()
            3 -> ProfileFragment()
            else -> Fragment()
        }

        override fun getCount() = 4
    }

    private fun initBillingPrices() {

        rxBilling = RxBillingImpl(com.gen.rxbilling.connection.BillingClientFactory(applicationContext))
        rxBillingFlow = com.gen.rxbilling.flow.RxBillingFlow(applicationContext, com.gen.rxbilling.connection.BillingServiceFactory(this))

        // Both billing clients are tied to the activity lifecycle through these observers.
        lifecycle.addObserver(BillingConnectionManager(rxBilling as Connectable<*>))
        lifecycle.addObserver(BillingConnectionManager(rxBillingFlow as Connectable<*>))

        // Fetches the details of the three coin packs and stores them in Session; errors are
        // ignored and leave the stored prices as they were.
        disposable.add(rxBilling.getPurchaseSkuDetails(listOf("pack_coins_5", "pack_coins_10", "pack_coins_15"))
                .subscribe({ Session.billingPrices = (it) }, {}))

    }

    private fun showRatingPopup() {
        val launchCount: Int = Session.numberOfLaunch
        // Shown at launch counts 10, 20, 30 and so on; launch 0 is excluded by the second check.
        if (!Session.isAppRated && launchCount % 10 == 0 && launchCount > 1) {
            DialogHelper.showRateAppDialog(this, object : DialogHelper.Companion.OnRateListener {
                // A cancel leaves isAppRated false, so the prompt comes back at the next multiple
                // of ten.
                override fun onRateAppCancelled() {

                }

                override fun onAppRated(grade: Float) {
                    // A grade of 4 or more opens the store page, and anything lower opens a mail
                    // chooser; either way the app is then marked as rated.
                    if (grade >= 4) {
                        val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galdaza.yiim"))
                        // NEW_TASK is required because the store intent is started from the
                        // application context, not from the activity.
                        goToMarket.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        applicationContext.startActivity(goToMarket)
                        Answers.getInstance().logCustom(CustomEvent("[RATE] Open store"))

                    } else {
                        val i = Intent(Intent.ACTION_SENDTO)
                        i.putExtra(Intent.EXTRA_SUBJECT, "[ANDROID] From App")
                        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@app.example"))
                        i.putExtra(Intent.EXTRA_TEXT, "Hi ! @${Session.user?.username}")
                        i.data = Uri.parse("mailto:")
                        val mailIntent = Intent.createChooser(i, null)
                        mailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(mailIntent)
                        Answers.getInstance().logCustom(CustomEvent("[Rate] Open contact"))
                    }
                    Session.isAppRated = true
                }
            })
        }
    }

    private fun receiveNotification(intent: Intent?) {
        // A null argument falls back to the intent that launched the activity, and both extras
        // must be present before anything opens.
        val i = intent ?: this.intent
        if (i != null) {
            val type = i.getStringExtra("TYPE")
            val id = i.getStringExtra("ID")
            if (type != null && id != null)
                openNotification(type, id)
        }
    }

    private fun openNotification(type: String, id: String) {
        // Message-like types select the notifications tab and ask it to reload, follow-like types
        // open the user page for id, and any other type does nothing.
        when (type) {
            "MESSAGE_ANONYMOUS", "NEW_MESSAGE_ANONYMOUS", "COMMENT", "MESSAGE", "ANSWER" -> {
                switchPosition(btn_notif, 2)
                main_viewpager.currentItem = 2
                RxBus.publish(RefreshNotif(true))
            }
            "CONTACT_JOINED", "FOLLOW" -> {
                ActivityUtils.openUserActivity(this, id)
            }
        }
    }

    /**
     * forceZero hides the badge without calling the server; otherwise the count is fetched and the
     * UI is updated on the main thread, for example a result of 3 shows "3", and 0 or less hides
     * the badge.
     */
    private fun notifCount(forceZero: Boolean) {
        if (!forceZero) {
            ServiceGenerator.getNotifCount(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<Int?> {
                override fun succeed(result: Int?) {
                    if (result != null)
                        runOnUiThread {

                            if (result > 0) {
                                notif_count.text = result.toString()
                                notif_count.visibility = View.VISIBLE

                                // No reload flag is needed while the notifications tab is already
                                // selected.
                                if (mCurrentPosition != 2)
                                    needRefreshNotif = true

                            } else {
                                notif_count.visibility = View.GONE
                            }
                        }
                }
                override fun failed() {}
            })
        }
        else
            notif_count.visibility = View.GONE
    }

    /**
     * Public and called after a coin purchase; on success it shows the updated reveal count in a
     * toast and reloads the session user.
     */
    fun patchUser(userInfo: UserInfo) {
        ServiceGenerator.patchMe(ServiceGenerator.header, userInfo, object : ServiceGenerator.Companion.RetrofitCallBack<Response<User>?> {
            override fun succeed(result: Response<User>?) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, String.format(getString(R.string.coins_reloaded), result?.body()?.reveal_count), Toast.LENGTH_LONG).show()
                    Session.userUpdate()
                }
            }

            override fun failed() {
                errorOccured("")
            }
        })
    }

    /**
     * Sends a follow and a super follow for a fixed user id with no callbacks, and marks the
     * session flag right after sending, without waiting for the results.
     */
    private fun followAdmin(){
        ServiceGenerator.followUser(ServiceGenerator.header, "5b560dd37b2909ce986ecfa9", true, null)
        ServiceGenerator.superFollow(ServiceGenerator.header, "5b560dd37b2909ce986ecfa9", null)
        Session.followAdmin = true
    }
}
