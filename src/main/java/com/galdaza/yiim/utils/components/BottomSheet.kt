/*
 * Builds action menus as Material bottom sheet dialogs for feed items, notifications, user
 * profiles, report reasons and profile sharing. Each show method inflates a shared container
 * layout and creates the dialog first, so that row click handlers can close it. It then appends
 * rows through addItem in call order, sets the content and shows the dialog. Choices go back to
 * the caller through OnClickListener, whose methods all default to no-ops. The report row opens a
 * second sheet and forwards the chosen reason, while the sharing rows call hasShare, which reads
 * and sets the session flag so the first share is reported only once.
 */
package com.galdaza.yiim.utils.components

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.amplitude.api.Amplitude
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
import com.galdaza.yiim.R
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.interfaces.Report
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session
import java.io.File
import java.io.FileOutputStream
import org.apache.commons.io.IOUtils
import org.json.JSONObject

/**
 * The container and item layouts are inflated with a null parent because the dialog supplies the
 * parent later through setContentView; this suppression covers those inflate calls.
 */
@SuppressLint("InflateParams")
class BottomSheet {
    /**
     * All members live in the companion object and the class holds no instance state, so callers
     * use these methods without creating a BottomSheet.
     */
    companion object {
        /**
         * Every method has an empty default body, so an anonymous implementation overrides only
         * the events it needs, as the nested report handlers below do with onReport alone.
         */
        interface OnClickListener {
            fun onBlock(isBlocked: Boolean) {}
            fun onReport(kind: String) {}
            fun onBestfriend(add: Boolean) {}
            fun onDelete() {}
            fun onNotif() {}
        }

        /**
         * A null isNotifEnabled or isBlocked leaves out the matching row, while true or false
         * picks its label. For example, isNotifEnabled = true and isBlocked = null, with isCreator
         * false and a session that is neither isAdmin nor isModo, gives two rows: STOP_NOTIF, then
         * REPORT.
         */
        fun showFeedBottomSheet(context: Context?, isCreator: Boolean, isNotifEnabled: Boolean?, isBlocked: Boolean?, listener: OnClickListener?) {
            // A null context shows nothing and calls no listener method.
            if (context == null) return

            val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_container, null)

            val layout = view.findViewById<LinearLayout>(R.id.container)

            // The dialog is created before any row so that each click closure can capture it and
            // dismiss it.
            val dialog = BottomSheetDialog(context)

            if (isNotifEnabled != null) {
                // onNotif takes no argument, so the listener must know whether notifications are
                // currently on to decide which way to toggle.
                addItem(context, layout, if (isNotifEnabled) R.string.STOP_NOTIF else R.string.UNSTOP_NOTIF, R.drawable.ic_notif, object : Listener {
                    override fun onClick() {
                        listener?.onNotif()
                        dialog.dismiss()
                    }
                })
            }

            addItem(context, layout, R.string.REPORT, R.drawable.ic_report, object : Listener {
                override fun onClick() {
                    // The report row opens a separate sheet of reasons and closes this one right
                    // away; the chosen reason reaches the outer listener later through onReport.
                    showReportBottomSheet(context, object : OnClickListener {
                        override fun onReport(kind: String) {
                            listener?.onReport(kind)
                        }
                    })
                    dialog.dismiss()
                }
            })

            if (isBlocked != null) {
                addItem(context, layout, if (isBlocked) R.string.UNBLOCK else R.string.BLOCK, R.drawable.ic_block, object : Listener {
                    override fun onClick() {
                        // onBlock receives the current state, not the wanted one: a row labelled
                        // UNBLOCK passes true.
                        listener?.onBlock(isBlocked)
                        dialog.dismiss()
                    }
                })
            }

            // The delete row appears for the item's creator and for sessions flagged isAdmin or
            // isModo.
            if (isCreator || Session.isAdmin || Session.isModo) {
                addItem(context, layout, R.string.DELETE, R.drawable.ic_trash_bottom, object : Listener {
                    override fun onClick() {
                        listener?.onDelete()
                        dialog.dismiss()
                    }
                })
            }

            // Rows were appended before this call, so the sheet lists them in the order addItem
            // ran.
            dialog.setContentView(view)
            dialog.show()
        }

        /**
         * Report and block rows appear only when isMessage is true, and delete only for admins.
         * With isMessage false and a non-admin session, the sheet holds at most the notification
         * row, or nothing when isNotifEnabled is null.
         */
        fun showNotifBottomSheet(context: Context?, isMessage: Boolean, isBlocked: Boolean, isNotifEnabled: Boolean?, listener: OnClickListener?) {
            if (context == null) return

            val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_container, null)

            val layout = view.findViewById<LinearLayout>(R.id.container)

            val dialog = BottomSheetDialog(context)

            if (isNotifEnabled != null) {
                addItem(context, layout, if (isNotifEnabled) R.string.STOP_NOTIF else R.string.UNSTOP_NOTIF, R.drawable.ic_notif, object : Listener {
                    override fun onClick() {
                        listener?.onNotif()
                        dialog.dismiss()
                    }
                })
            }

            if (isMessage) {
                addItem(context, layout, R.string.REPORT, R.drawable.ic_report, object : Listener {
                    override fun onClick() {
                        showReportBottomSheet(context, object : OnClickListener {
                            override fun onReport(kind: String) {
                                listener?.onReport(kind)
                            }
                        })
                        dialog.dismiss()
                    }
                })

                addItem(context, layout, if (isBlocked) R.string.UNBLOCK else R.string.BLOCK, R.drawable.ic_block, object : Listener {
                    override fun onClick() {
                        listener?.onBlock(isBlocked)
                        dialog.dismiss()
                    }
                })
            }

            if (Session.isAdmin) {
                addItem(context, layout, R.string.DELETE, R.drawable.ic_trash_bottom, object : Listener {
                    override fun onClick() {
                        listener?.onDelete()
                        dialog.dismiss()
                    }
                })
            }

            dialog.setContentView(view)
            dialog.show()
        }

        /**
         * Unlike the other sheets, this one always shows the notification, report and block rows;
         * isNotifEnabled chooses between the TURN_OFF_NOTIF and TURN_ON_NOTIF labels.
         */
        fun showUserBottomSheet(context: Context?, isBlocked: Boolean, isNotifEnabled: Boolean, isBestFriendable: Boolean, isBestFriend: Boolean, listener: OnClickListener?) {
            if (context == null) return

            val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_container, null)

            val layout = view.findViewById<LinearLayout>(R.id.container)

            val dialog = BottomSheetDialog(context)

            // The best-friend row shows when the user can be added or already is one, so an
            // existing best friend can always be removed.
            if (isBestFriendable || isBestFriend) {
                addItem(context, layout, if (!isBestFriend) R.string.ADD_BESTFRIEND else R.string.REMOVE_BESTFRIEND, R.drawable.ic_bestfriend, object : Listener {
                    override fun onClick() {
                        // Unlike onBlock, this passes the wanted state: with isBestFriend = true
                        // the row reads REMOVE_BESTFRIEND and sends false.
                        listener?.onBestfriend(!isBestFriend)
                        dialog.dismiss()
                    }
                })
            }

            addItem(context, layout, if (isNotifEnabled) R.string.TURN_OFF_NOTIF else R.string.TURN_ON_NOTIF, R.drawable.ic_notif, object : Listener {
                override fun onClick() {
                    listener?.onNotif()
                    dialog.dismiss()
                }
            })

            addItem(context, layout, R.string.REPORT, R.drawable.ic_report, object : Listener {
                override fun onClick() {
                    showReportBottomSheet(context, object : OnClickListener {
                        override fun onReport(kind: String) {
                            listener?.onReport(kind)
                        }
                    })
                    dialog.dismiss()
                }
            })

            addItem(context, layout, if (isBlocked) R.string.UNBLOCK else R.string.BLOCK, R.drawable.ic_block, object : Listener {
                override fun onClick() {
                    listener?.onBlock(isBlocked)
                    dialog.dismiss()
                }
            })

            if (Session.isAdmin) {
                addItem(context, layout, R.string.DELETE, R.drawable.ic_trash_bottom, object : Listener {
                    override fun onClick() {
                        listener?.onDelete()
                        dialog.dismiss()
                    }
                })
            }

            dialog.setContentView(view)
            dialog.show()
        }

        /**
         * Lists four fixed reasons. Each row passes its Report constant to onReport and closes
         * this sheet; no other listener method is called.
         */
        fun showReportBottomSheet(context: Context?, listener: OnClickListener?) {
            if (context == null) return

            val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_container, null)

            val layout = view.findViewById<LinearLayout>(R.id.container)

            val dialog = BottomSheetDialog(context)

            addItem(context, layout, R.string.REPORT_INSULTS, R.drawable.ic_insults, object : Listener {
                override fun onClick() {
                    listener?.onReport(Report.INSULTS)
                    dialog.dismiss()
                }
            })
            addItem(context, layout, R.string.REPORT_FAKE, R.drawable.ic_fake, object : Listener {
                override fun onClick() {
                    listener?.onReport(Report.FAKE)
                    dialog.dismiss()
                }
            })
            addItem(context, layout, R.string.REPORT_PORNO, R.drawable.ic_nudity, object : Listener {
                override fun onClick() {
                    listener?.onReport(Report.PORNO)
                    dialog.dismiss()
                }
            })
            addItem(context, layout, R.string.REPORT_OTHER, R.drawable.ic_report, object : Listener {
                override fun onClick() {
                    listener?.onReport(Report.OTHER)
                    dialog.dismiss()
                }
            })

            dialog.setContentView(view)
            dialog.show()
        }

        /**
         * Each row closes the sheet, performs its share and then calls hasShare. The Snapchat and
         * Instagram rows also log an Answers custom event naming the network.
         */
        fun showShareBottomSheet(context: Context?) {
            if (context == null) return

            val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_container, null)

            val layout = view.findViewById<LinearLayout>(R.id.container)

            val dialog = BottomSheetDialog(context)

            addItem(context, layout, R.string.SHARE_SNAP, R.drawable.ic_snap, object : Listener {
                override fun onClick() {
                    // The dialog closes first, so the sheet is already gone even when loading the
                    // sticker below fails.
                    dialog.dismiss()

                    // Copy the sticker asset to a file so the Snap SDK can load it
                    val path = context.filesDir.absolutePath + "/share_images/stick_swipe_up_snap.png"
                    val file = File(path)
                    // mkdirs creates the share_images folder on first use; the FileOutputStream
                    // below then overwrites any file left from an earlier share.
                    file.parentFile.mkdirs()
                    file.createNewFile()
                    FileOutputStream(file).use { s -> context.assets.open("swipe_up_snap.png").use { IOUtils.copy(it, s) } }

                    val snapSticker: SnapSticker = try {
                        SnapCreative.getMediaFactory(context.applicationContext).getSnapStickerFromFile(file)
                    } catch (e: SnapStickerSizeException) {
                        e.printStackTrace()
                        // This return leaves onClick, so on a sticker size error nothing is sent
                        // to Snapchat and hasShare is not called.
                        return
                    }

                    snapSticker.width = 700f
                    snapSticker.height = 700f
                    snapSticker.posX = 0.5f
                    snapSticker.posY = 0.8f

                    val content = SnapLiveCameraContent()
                    content.snapSticker = snapSticker
                    // The attachment link is built from the session username, with the same
                    // pattern the copy-link row uses.
                    content.attachmentUrl = "http://${Session.user?.username}.profile.example"

                    SnapCreative.getApi(context.applicationContext).send(content)
                    hasShare()

                    Answers.getInstance().logCustom(CustomEvent("[SHARE] Share profile on social network").putCustomAttribute("Kind", "Snapchat"))
                }
            })

            addItem(context, layout, R.string.SHARE_INSTA, R.drawable.ic_insta, object : Listener {
                override fun onClick() {
                    dialog.dismiss()

                    // The Instagram share is handed to ActivityUtils with the "INSTA" tag, and
                    // hasShare runs as soon as that call returns.
                    ActivityUtils.openShareActivity(context, "INSTA")
                    hasShare()

                    Answers.getInstance().logCustom(CustomEvent("[SHARE] Share profile on social network").putCustomAttribute("Kind", "Instagram"))
                }
            })

            addItem(context, layout, R.string.SHARE_LINK, R.drawable.ic_link, object : Listener {
                override fun onClick() {
                    // Without a username, the click does nothing and the sheet stays open, so no
                    // link is copied and no share is recorded.
                    if (Session.user?.username == null) return

                    dialog.dismiss()

                    val link = "http://${Session.user?.username}.profile.example"
                    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The link serves as both the clip label and the clip text.
                    val clipData = ClipData.newPlainText(link, link)

                    clipboardManager.setPrimaryClip(clipData)

                    Toast.makeText(context, context.getString(R.string.LINK_COPIED), Toast.LENGTH_LONG).show()

                    hasShare()
                }
            })

            dialog.setContentView(view)
            dialog.show()
        }

        // Reports the first share of the profile to the server and to analytics
        internal fun hasShare() {
            // didShare guards the whole block, so the server patch and the Amplitude property are
            // sent only while the flag is still false.
            if (!Session.didShare) {
                ServiceGenerator.patchMe(ServiceGenerator.header, UserInfo(did_share = true), null)

                // The flag is set as soon as patchMe is called, with a null third argument, and
                // nothing waits on a reply. Later calls therefore skip both steps whatever the
                // request's outcome.
                Session.didShare = true

                // Sets did_share as an Amplitude user property from a literal JSON object.
                Amplitude.getInstance().setUserProperties(JSONObject("{ \"did_share\" : \"true\" }"))
            }
        }

        /**
         * Click callback for a single row, kept private so rows are built only through addItem.
         */
        private interface Listener {
            fun onClick()
        }

        /**
         * Inflates one row, fills its text from the title string resource, sets or hides its icon,
         * and appends the row to the end of layout.
         */
        private fun addItem(context: Context?, layout: LinearLayout, title: Int, icon: Int?, listener: Listener) {
            val inflater = LayoutInflater.from(context)
            val item = inflater.inflate(R.layout.bottom_sheet_item, null)

            item.findViewById<TextView>(R.id.text).text = context?.getString(title)

            // The let block returns the Unit from setImageDrawable, never null, so the elvis
            // branch that hides the icon runs only when icon is null. Every call in this file
            // passes an icon.
            icon?.let {
                item.findViewById<ImageView>(R.id.icon).setImageDrawable(context?.let {
                    // A resource id that yields no drawable throws KauException rather than
                    // leaving an empty icon; a null context passes null to setImageDrawable.
                    ContextCompat.getDrawable(it, icon)
                            ?: throw KauException("Drawable with id $icon not found")
                })
            } ?: item.findViewById<View>(R.id.icon).setVisibility(View.GONE)

            // Tapping a row only forwards to the Listener; dismissing the dialog is left to each
            // caller's closure.
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener.onClick()
                }
            })

            layout.addView(item)
        }
    }
}
