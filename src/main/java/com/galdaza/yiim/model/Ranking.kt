/*
 * Holds a single mutable active flag and nothing else.
 */
package com.galdaza.yiim.model

class Ranking (
        var active: Boolean
)
