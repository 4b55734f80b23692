/*
 * Wraps a mutable list of Contact entries in one holder object.
 */
package com.galdaza.yiim.model

class ContactsList(
        var contacts: ArrayList<Contact>
)
