/*
 * Shows a question with a reaction answer the user cycles through by tapping, over the user's
 * circular photo. Sharing posts the reaction to the server; on success it draws a sticker layout
 * into a PNG and sends it to Snapchat's live camera with a link holding the returned id. The
 * sticker field is inflated in sendSnap and then filled, measured and drawn by createStickerFile,
 * so createStickerFile only writes a file after sendSnap has set it, and returns null otherwise.
 */
package com.galdaza.yiim.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
import com.galdaza.yiim.R
import com.galdaza.yiim.model.ReactionBody
import com.galdaza.yiim.model.ReactionResponse
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.ReactionsSet
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.prefs.Session
import kotlinx.android.synthetic.main.activity_reactions.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ReactionsActivity : AppCompatActivity() {

    private var sticker: View? = null
    val set: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fades this screen in while the previous one stays in place.
        overridePendingTransition(R.anim.fade_in, R.anim.stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reactions)
        setupListeners()
        findViewById<CustomTextView>(R.id.share_button).text = "Partager sur Snap \uD83D\uDC7B"

        // Custom Log Event
        val customEvent = CustomEvent("[Reactions]")
        Answers.getInstance().logCustom(customEvent)

        loadImgCircle(photo, Session.user?.thumbnail, R.drawable.default_user)
    }

    private fun setupListeners() {
        share_button.setOnClickListener {

            // The body uses the session user id and the on-screen question and answer. The answer
            // text is mapped through ReactionsSet.rsm, and both non-null assertions throw if the
            // user id is null or the answer has no entry.
            ServiceGenerator.createReactionMessage(ServiceGenerator.header, ReactionBody(
                    Session.userId!!,
                    false,
                    question.text.toString(),
                    "reactions",
                    ReactionsSet.rsm[answer.text.toString()]!!), object : ServiceGenerator.Companion.RetrofitCallBack<ReactionResponse?> {
                override fun succeed(result: ReactionResponse?) {
                    // The toast and sticker drawing touch views, so they are posted to the UI
                    // thread.
                    runOnUiThread {
                        Toast.makeText(this@ReactionsActivity, getString(R.string.MSG_SENT), Toast.LENGTH_SHORT).show()
                        // The link attached to the snap carries the server id of the created
                        // reaction.
                        val url = "http://app.example/reactions/${result?._id}"
                        sendSnap(answer.text.toString(), question.text.toString(), url)
                    }
                }

                override fun failed() {}
            })
        }

        // Each tap advances through the seven entries rs[0] to rs[6] and wraps back to rs[0]. Text
        // that matches none of them is left unchanged.
        answer.setOnClickListener {
            if (answer.text.toString() == ReactionsSet.rs[0])
                answer.text = ReactionsSet.rs[1]
            else if (answer.text.toString() == ReactionsSet.rs[1])
                answer.text = ReactionsSet.rs[2]
            else if (answer.text.toString() == ReactionsSet.rs[2])
                answer.text = ReactionsSet.rs[3]
            else if (answer.text.toString() == ReactionsSet.rs[3])
                answer.text = ReactionsSet.rs[4]
            else if (answer.text.toString() == ReactionsSet.rs[4])
                answer.text = ReactionsSet.rs[5]
            else if (answer.text.toString() == ReactionsSet.rs[5])
                answer.text = ReactionsSet.rs[6]
            else if (answer.text.toString() == ReactionsSet.rs[6])
                answer.text = ReactionsSet.rs[0]
        }

        // Starts at rs[0], so the first tap shows rs[1].
        answer.text = ReactionsSet.rs[0]
    }

    internal fun sendSnap(answer: String, question: String, url: String) {
        val customEvent = CustomEvent("[SHARE] Share Reactions on social network")
                .putCustomAttribute("Kind", "Snapchat")
        Answers.getInstance().logCustom(customEvent)

        // The view is inflated with no parent, so it has no size until createStickerFile measures
        // and lays it out.
        sticker = layoutInflater.inflate(R.layout.reaction_feed_sticker, null)

        loadImgCircle(findViewById<ImageView>(R.id.photo), Session.user?.thumbnail, R.drawable.default_user)

        sticker?.let {
            val snapSticker: SnapSticker
            try {
                // Building the file also fills and measures the sticker view. If the sticker is
                // rejected for its size, the exception is printed and sharing stops here.
                snapSticker = SnapCreative.getMediaFactory(applicationContext).getSnapStickerFromFile(createStickerFile(answer, question))
            } catch (e: SnapStickerSizeException) {
                e.printStackTrace()
                return
            }

            // These sizes come from the measurement done inside createStickerFile.
            snapSticker.width = it.measuredWidth
            snapSticker.height = it.measuredHeight
            // Assign the position of the sticker from the top-left corner of the image
            snapSticker.posX = 0.5f
            snapSticker.posY = 0.8f

            val snapLiveCameraContent = SnapLiveCameraContent()
            snapLiveCameraContent.snapSticker = snapSticker
            snapLiveCameraContent.attachmentUrl = url
            SnapCreative.getApi(applicationContext).send(snapLiveCameraContent)

        }
    }

    /**
     * Files go to filesDir/yiim_images/stick_<current millis>.png, so each call writes a new file
     * rather than replacing the last one.
     */
    private fun createStickerFile(answer: String, question: String): File? {
        var imageFile: File? = null

        sticker?.let {
            it.findViewById<TextView>(R.id.answer).text = answer
            val tvAnswer = it.findViewById<TextView>(R.id.answer)
            // Text size shrinks with length, so a 40-character answer is drawn at 11.
            tvAnswer?.textSize = getStickerTexSize(answer.length).toFloat()
            it.findViewById<TextView>(R.id.question).text = question
            val tvQuestion = it.findViewById<TextView>(R.id.question)
            tvQuestion?.textSize = getStickerTexSize(question.length).toFloat()

            // UNSPECIFIED lets the sticker take its natural size. The layout call then gives it
            // those bounds so draw can render it.
            it.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)

            val b = viewToBitmap(it)
            imageFile = File(filesDir.absolutePath + "/yiim_images/stick_" + System.currentTimeMillis() + ".png")

            // Creates the yiim_images folder on first use.
            imageFile!!.parentFile.mkdirs()
            imageFile!!.createNewFile()
            try {
                val ostream = FileOutputStream(imageFile)
                b.compress(Bitmap.CompressFormat.PNG, 100, ostream)
                ostream.close()

            } catch (fnfe: FileNotFoundException) {
                fnfe.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return imageFile
    }

    private fun viewToBitmap(view: View): Bitmap {
        // The view must already be measured with a nonzero size, since createBitmap rejects zero
        // dimensions. ARGB_8888 keeps transparency for the PNG.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Maps text length to a size passed to TextView.textSize, which uses sp units. Lengths 1–15
     * give 13, 16–30 give 12, 31–70 give 11, 71–120 give 10 and 121–200 give 9. A length of 0 or
     * above 200 gives 8.
     */
    private fun getStickerTexSize(length: Int): Int {
        val textSize: Int
        if (1 <= length && 15 >= length) {
            textSize = 13
        } else if (16 <= length && 30 >= length) {
            textSize = 12
        } else if (31 <= length && 70 >= length) {
            textSize = 11
        } else if (71 <= length && 120 >= length) {
            textSize = 10
        } else if (121 <= length && 200 >= length) {
            textSize = 9
        } else {
            textSize = 8
        }
        return textSize
    }
}
