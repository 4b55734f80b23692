package com.galdaza.yiim.model

/**
 * Body of a reaction to a reactions-type message: the name of the reaction tapped.
 */
class ReactBody(var reaction: String)
