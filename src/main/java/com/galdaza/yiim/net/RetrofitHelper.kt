package com.galdaza.yiim.net

import com.galdaza.yiim.R
import com.galdaza.yiim.YiimApp
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The shared Retrofit. Its base URL is the string resource api_base_url (res/values/api.xml), the
 * local API server on this machine. Null until YiimApp.instance exists; built once after that.
 * Scalars come first so that a Call<String> gets the raw body; Gson reads everything else.
 */
object RetrofitHelper {

    private var instance: Retrofit? = null

    val retrofit: Retrofit?
        get() {
            if (instance == null) {
                instance = YiimApp.instance?.let {
                    Retrofit.Builder()
                            .baseUrl(it.getString(R.string.api_base_url))
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                }
            }
            return instance
        }
}
