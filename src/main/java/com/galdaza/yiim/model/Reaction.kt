/*
 * Names one reaction with its user list and a count that defaults to zero.
 */
package com.galdaza.yiim.model

class Reaction (
        var users: List<String>,
        var _id: String,
        var name: String,
        var count: Int = 0
)
