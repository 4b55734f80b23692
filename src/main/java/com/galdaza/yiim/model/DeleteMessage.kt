/*
 * Wraps a single required message id in one object.
 */
package com.galdaza.yiim.model

class DeleteMessage(
        var id: String
)
