/*
 * Returns true only when the active network uses Wi-Fi or cellular. Other transports such as
 * Ethernet, or no active network, give false. Below API 23 it reads the deprecated NetworkInfo and
 * also requires isConnected. From API 23 on it checks only the active network's transport
 * capabilities.
 */
package com.galdaza.yiim.utils.objects

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtils {

    fun isNetworkAvailable(context: Context) : Boolean {

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            val network = connectivityManager.activeNetworkInfo

            if (network != null) return network.isConnected && (network.type == ConnectivityManager.TYPE_WIFI || network.type == ConnectivityManager.TYPE_MOBILE)

        } else {

            val network = connectivityManager.activeNetwork

            if (network != null) {

                val nc = connectivityManager.getNetworkCapabilities(network)
                return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            }
        }

        return false
    }
}
