/*
 * Declares the Retrofit endpoints of the media backend: two menu fetches that return a BaseModel,
 * two streamed binary downloads, and a form-encoded notification subscription that returns a plain
 * string. The companion builds implementations against one base URL. createApi parses JSON with a
 * lenient Gson converter, while createScalarApi uses the scalars converter so notificationStatus
 * can deliver its body as a String. Callers pick the factory by the response type they need.
 */
package com.dalravan.paramount.services

import com.google.gson.GsonBuilder
import com.dalravan.paramount.model.BaseModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

interface SmvApi {

    /**
     * Both menu calls share one path pattern and differ only in the fixed menu name; appKey fills
     * the path segment.
     */
    @GET("v2/client/{appKey}/menu/podcaststream-paramount-stories")
    fun getAudiosContent(@Path("appKey") appKey: String): Call<BaseModel>

    @GET("videos/mp4/{audioName}")
    @Streaming
    fun audioDownload(@Path("audioName")audioName : String):Call<ResponseBody>

    @GET("v2/client/{appKey}/menu/podcaststream-after")
    fun getVideosContent(@Path("appKey") appKey: String): Call<BaseModel>

    @GET("video/{videoName}/ddl")
    @Streaming
    fun videoDownload(@Path("videoName")videoName : String):Call<ResponseBody>

    @FormUrlEncoded
    @POST("v2/client/{appKey}/notification/sub")
    fun notificationStatus(@Field("identity_key") identity_key:String,
                           @Field("notif_name") notif_name:String,
                           @Field("status") status:Int,
                           @Field("notification_token") notification_token:String,
                           @Field("device") device:String,
                           @Path("appKey")appKey: String):Call<String>

    companion object {
        fun createApi(): SmvApi {
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://api.media-app.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            return retrofit.create(SmvApi::class.java)
        }

        // The scalars converter only handles String and primitive bodies, so a call returning
        // BaseModel on this instance would find no converter.
        fun createScalarApi():SmvApi{
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://api.media-app.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
            return retrofit.create(SmvApi::class.java)
        }

   }

}
