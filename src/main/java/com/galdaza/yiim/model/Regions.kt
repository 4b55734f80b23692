/*
 * Groups name-and-code pairs in one mutable list.
 */
package com.galdaza.yiim.model

import java.util.ArrayList

class Regions(var list: ArrayList<Region>) {

    class Region(var name: String, var code: String)
}
