package com.galdaza.yiim.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.galdaza.yiim.model.ContactsList
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator

/**
 * Which of [contacts] are registered users: the request starts when the view model is built,
 * and [registeredUserObservable] receives its answer.
 */
class RegisteredUserListViewModel(application: Application, header: HashMap<String, String>, contacts: ContactsList)
    : AndroidViewModel(application) {

    val registeredUserObservable: LiveData<ArrayList<User>>? = ServiceGenerator.getRegisteredFromContactList(header, contacts)
}
