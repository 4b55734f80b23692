/*
 * Wraps one string token that may be null.
 */
package com.galdaza.yiim.model

class Token(var token: String?)
