package com.galdaza.yiim.model

/**
 * Only carries the pack number; no range is checked here.
 */
class Billing(
    var pack: Int
)
