/*
 * Declares the notification endpoints. Parameter order only changes how Kotlin callers pass
 * arguments, because Retrofit maps each parameter by its annotation, so the requests are built
 * like those of the other services.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.ReportBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.ArrayList
import java.util.HashMap

/**
 * Notifications. Unlike the other services, the id comes first and the header map last.
 */
interface INotificationsRemoteService {

    @GET("notifications")
    fun getNotificationList(@HeaderMap map: HashMap<String, String>): Call<ArrayList<Notification>>

    /**
     * The count comes back as a bare Int, not a list.
     */
    @GET("notifications/count")
    fun notificationCount(@HeaderMap map: HashMap<String, String>): Call<Int>

    @DELETE("notifications/{id}")
    fun deleteNotif(@Path("id") id: String, @HeaderMap map: HashMap<String, String>): Call<Any>

    /**
     * Takes the same ReportBody as the message and user reports.
     */
    @POST("notifications/{id}/report")
    fun reportNotif(@Path("id") id: String, @Body body: ReportBody, @HeaderMap map: HashMap<String, String>): Call<Any>
}
