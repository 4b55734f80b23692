/*
 * Shows a share screen with a profile URL built from the session username, a copy button and a
 * horizontal strip of tutorial images, with the "TYPE" extra choosing both the images and the app
 * to open. The copy button works in two stages: the first press copies the URL to the clipboard
 * and sets isUrlCopied, and every later press opens Instagram or Snapchat. Tapping the background
 * or any tutorial image closes the screen with a fade-out. Analytics events are logged on opening,
 * copying and launching an app.
 */
package com.galdaza.yiim.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.TutoItem
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.prefs.Session

import kotlinx.android.synthetic.main.activity_share.*

class ShareLinkActivity : Activity() {

    // Added to the list in array order: four images for "SNAP", two for "INSTA".
    private val stepsSnap = intArrayOf(R.drawable.snap_1, R.drawable.snap_2, R.drawable.snap_3, R.drawable.snap_4)
    private val stepsInsta = intArrayOf(R.drawable.insta_1, R.drawable.insta_2)
    // Starts false; once set by the first copy, the copy button launches the app instead of
    // copying again.
    internal var isUrlCopied: Boolean = false
    private val fastAdapter = FastItemAdapter<IItem<*,*>>()
    // Expected to be "INSTA" or "SNAP"; any other value or a missing extra gives an empty tutorial
    // list and a copy button that only copies.
    internal var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The new screen fades in while the previous one stays put; the closing paths use the
        // reverse pair, stay and fade_out.
        overridePendingTransition(R.anim.fade_in, R.anim.stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // Must be read before setupRecyclerView, which picks the image set from it.
        type = intent.getStringExtra("TYPE")
        tv_url.text = "http://" + Session.user?.username + ".profile.example"
        setupListeners()
        setupRecyclerView()
        CustomEvent("[Share] Open share profile").let { Answers.getInstance().logCustom(it) }
    }

    private fun setupListeners() {
        // A tap anywhere on the background dismisses the screen.
        base_layout?.setOnClickListener {
            runOnUiThread {
                finish()
                overridePendingTransition(R.anim.stay, R.anim.fade_out)
            }
        }

        // The press shrinks the button to 0.9 over 75 ms and restores it over another 75 ms, and
        // the action runs only after both halves, about 150 ms after the tap.
        copy_btn?.setOnClickListener { v ->
            v.animate().scaleXY(0.9f).setDuration(75).withEndAction {
                v.animate().scaleXY(1f).setDuration(75).withEndAction {
                    // A second or later press goes here; a type other than the two known values
                    // does nothing.
                    if (isUrlCopied) {
                        when (type) {
                            "INSTA" -> startInsta()
                            "SNAP" -> startSnapChat()
                        }
                    } else {
                        // For Snapchat the insta view is hidden once the URL is copied.
                        if (type == "SNAP") {
                            insta.visibility = View.GONE
                        }
                        tv_copy_url?.visibility = View.INVISIBLE
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        // The displayed URL is used both as the clip label and as the copied text.
                        val clip = ClipData.newPlainText(tv_url.text, tv_url.text)
                        clipboard.setPrimaryClip(clip)
                        isUrlCopied = true
                        CustomEvent("[Share] Copy url").let { Answers.getInstance().logCustom(it) }
                    }
                }
            }

        }

    }

    // A horizontal list that does not take part in nested scrolling; a null itemAnimator turns off
    // change animations.
    private fun setupRecyclerView() {
        rv_tuto?.let {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            it.isNestedScrollingEnabled = false
            it.adapter = fastAdapter
            it.itemAnimator = null
        }

        TutoItem.bindClickEvents(fastAdapter)

        // Any other type leaves the list empty.
        when (type) {
            "INSTA" -> stepsInsta.forEach { addItem(it) }
            "SNAP" -> stepsSnap.forEach { addItem(it) }
        }

    }


    // Each image becomes an item whose click closes the screen the same way a background tap does.
    private fun addItem(res: Int) {
        fastAdapter.add(TutoItem {
            imageRes = res
            itemClick = {
                runOnUiThread {
                    finish()
                    overridePendingTransition(R.anim.stay, R.anim.fade_out)
                }
            }
         })
    }


    // If no app resolves the snapchat scheme nothing starts, but the event is still logged; the
    // catch shows a toast only when startActivity itself throws.
    internal fun startSnapChat() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("snapchat://"))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
            CustomEvent("[Share] Open Snapchat").let { Answers.getInstance().logCustom(it) }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(this@ShareLinkActivity, getString(R.string.cant_find_snap), Toast.LENGTH_SHORT).show() }
        }

    }

    // With no app for the instagram scheme, the Instagram website is opened instead; if that also
    // throws, the error is printed, no toast is shown, and the event is not logged.
    internal fun startInsta() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("instagram://"))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/")))
            }
            CustomEvent("[Share] Open Instagram").let { Answers.getInstance().logCustom(it) }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }


}
