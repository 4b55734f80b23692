/*
 * Pairs a push token, empty until set, with a platform value defaulting to "gcm".
 */
package com.galdaza.yiim.model

class FcmTokenBody {
    var platform: String = "gcm"
    var push_token: String = ""
}
