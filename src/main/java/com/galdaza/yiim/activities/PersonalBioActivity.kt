/*
 * Lets the user edit their bio, starting from the session user's current bio, with a counter
 * showing how many of 160 characters remain. The counter turns red once 10 or fewer remain. The
 * same counter logic runs once at setup and again on every text change through an RxBinding
 * subscription. Save hands the text back to the caller and closes the screen, while the left
 * button only backs out.
 */
package com.galdaza.yiim.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.widget.textChanges
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.prefs.Session
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_bio.*

class PersonalBioActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bio)
        setUpStatusBar(base_layout, R.color.md_white_1000, true)

        val face = Typeface.createFromAsset(assets, "fonts/Gotham Rounded Medium.otf")
        message_input.typeface = face

        tv_title.text = getString(R.string.BIO)
        message_input.setText(Session.user?.bio)
        // Remaining count is 160 minus the current length: a 150-character bio shows 10 in red,
        // and a 149-character bio shows 11 in black.
        count.text = (160 - message_input.text.length).toString()
        if (160 - message_input.text.length <= 10)
            count.setTextColor(ContextCompat.getColor(this@PersonalBioActivity, R.color.yiim_red))
        else
            count.setTextColor(ContextCompat.getColor(this@PersonalBioActivity, R.color.md_black_1000))

        save_button.visibility = View.VISIBLE
        save_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeKeyboard(base_layout)
                val intent = Intent()
                intent.putExtra("BIO", message_input.text.toString())
                // The caller must match result code 43 and read the edited text from the "BIO"
                // extra; backing out sets no such result.
                setResult(43, intent)
                finish()
            }
        })

        button_left.visibility = View.VISIBLE
        button_left?.setOnClickListener {
            onBackPressed()
        }

        // textChanges emits the current text as soon as it is subscribed, so the counter is
        // recomputed here as well, then on each edit.
        message_input.textChanges().subscribe(object : Consumer<CharSequence> {
            override fun accept(t: CharSequence) {
                count.text = (160 - message_input.text.length).toString()
                if (160 - message_input.text.length <= 10)
                    count.setTextColor(ContextCompat.getColor(this@PersonalBioActivity, R.color.yiim_red))
                else
                    count.setTextColor(ContextCompat.getColor(this@PersonalBioActivity, R.color.md_black_1000))
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closeKeyboard(base_layout)
    }

}
