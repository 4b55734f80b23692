package com.galdaza.yiim.utils.interfaces.listeners

/**
 * Callbacks for an onboarding flow: launch the app, follow a nullable id list, validate two kinds
 * of username, advance a page.
 */
interface OnBoardingListener {

    fun launchApp()

    fun followUsers(ids: ArrayList<String>?)

    fun validateUsername(username: String)

    fun validateGodFather(username: String)

    fun nextPage()
}
