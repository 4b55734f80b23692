/*
 * Pairs a token and user with an error message.
 */
package com.galdaza.yiim.model

class TokenBody(
        var errorMessage: String,
        var token: String,
        var user: User)
