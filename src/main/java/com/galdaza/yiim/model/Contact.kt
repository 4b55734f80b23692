/*
 * Reads the device address book through a ContentResolver and flattens it into name and phone
 * pairs. getContactList queries every contact row, and for each one with a phone number runs a
 * second query on the phone table filtered by that contact's id, producing one Contact per number
 * found.
 */
package com.galdaza.yiim.model

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts

class Contact(
        var name: String,
        var phone: String
) {
    companion object {

        fun getContactList(contentResolver: ContentResolver): ArrayList<Contact> {
            val cursor = contentResolver.query(
                    Contacts.CONTENT_URI,
                    null, null, null, null)

            val contactList = ArrayList<Contact>()
            if ((if (cursor != null) cursor.getCount() else 0) > 0) {
                while (cursor != null && cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex(Contacts._ID))
                    val name = cursor.getString(
                            cursor.getColumnIndex(Contacts.DISPLAY_NAME))

                    // Rows with a null id or display name, or flagged with no phone number, are
                    // skipped; a contact with two numbers yields two entries sharing the same
                    // name.
                    if (id != null && name != null && cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {
                        val phoneCursor = contentResolver.query(
                                Phone.CONTENT_URI,
                                null,
                                Phone.CONTACT_ID + " = ?",
                                arrayOf<String>(id),
                                null)
                        while (phoneCursor!!.moveToNext()) {
                            val phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER))
                            if (phoneNumber != null) {
                                contactList.add(Contact(name, phoneNumber))
                            }
                        }
                        phoneCursor.close()
                    }
                }
            }
            // The close runs after the loop, so a null or empty cursor simply returns an empty
            // list.
            cursor?.close()
            return contactList
        }
    }
}
