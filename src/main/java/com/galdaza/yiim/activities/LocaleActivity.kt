/*
 * Shows a list of regions to pick from and returns the chosen one to the caller. The region list
 * is read from the `region.json` asset and parsed with Gson into `Regions`. Each region becomes a
 * `RegionItem` in a FastAdapter list. Tapping an item finishes the activity with result code 42
 * and the region's code in the "REGION" extra.
 */
package com.galdaza.yiim.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.RegionItem
import com.galdaza.yiim.model.Regions
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import kotlinx.android.synthetic.main.activity_region.*
import java.io.IOException

class LocaleActivity : BaseActivity() {
    /**
     * Holds the items for the list; `bindClickEvents` connects it to item clicks before any items
     * are added.
     */
    private var fastAdapter = FastItemAdapter<IItem<*, *>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region)

        setUpStatusBar(base_layout, R.color.md_white_1000, true)
        button_left?.visibility = View.VISIBLE
        button_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        tv_title.text = getString(R.string.select_region)
        recycler_view.apply {
            setHasFixedSize(true)
            clearOnScrollListeners()
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
            adapter = fastAdapter
            addItemDecoration(
                SimpleDividerItemDecoration(
                    context, false
                )
            )
        }
        RegionItem.bindClickEvents(fastAdapter)
        getAndDisplayRegions()
    }

    private fun getAndDisplayRegions() {
        val json = loadJSONFromAsset()
        val gson = Gson()
        val regs = gson.fromJson(json, Regions::class.java)
        for (region in regs.list)
            // Each item's click handler returns the region code under "REGION" with result code
            // 42, so the calling screen has to check for that code.
            fastAdapter.add(RegionItem {
                this.region = region
                this.itemClick = {

                    val intent = Intent()
                    intent.putExtra("REGION", it.code)
                    setResult(42, intent)
                    finish()
                }
            })
        // All items are added first and then the list is refreshed once.
        fastAdapter.notifyDataSetChanged()
    }

    /**
     * Reads the whole asset in a single read into a buffer whose size comes from `available()`,
     * then decodes it as UTF-8. If opening or reading throws an IOException, it returns null.
     */
    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val input = assets.open("region.json")
            val size = input.available()
            val buffer = ByteArray(size)
            input.read(buffer)
            input.close()
            json = String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return json
    }
}
