/*
 * Runs the app's network actions from a singleton: fetching a media menu, downloading one media
 * file, and registering a notification subscription. Each function chooses its endpoint from the
 * type argument, where "video" means video and any other value, null included, means audio. It
 * then enqueues the call asynchronously and reports back through callbacks, logs or
 * MediaDownloader. The latest calls are held in the shared mutable fields call and callBody, so
 * each new request replaces the previous reference.
 */
package com.dalravan.paramount.services

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.dalravan.paramount.download.MediaDownloader
import com.dalravan.paramount.model.BaseModel
import com.dalravan.paramount.model.Data
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SmvServices {

/**
 * Download links start with these; the rest of the link names the file to request and to store.
 */
const val VIDEO_LINK_PREFIX = "https://api.media-app.example/v2/client/YOUR_APP_KEY/video/"
const val AUDIO_LINK_PREFIX = "https://podcast.stream-host.example/videos/mp4/"

var call: Call<BaseModel>? =null
var callBody: Call<ResponseBody>? =null

/**
 * A new Retrofit instance is built on every call. For "video" the base includes the client path,
 * so videoDownload resolves to video/{name}/ddl under it. Any other type uses the podcast host, so
 * audioDownload resolves to videos/mp4/{name} there.
 */
fun downloadApi(type: String?): SmvApi {

    val gson = GsonBuilder()
        .setLenient()
        .create()
    val retrofit = if (type=="video") {
         Retrofit.Builder()
            .baseUrl("https://api.media-app.example/v2/client/YOUR_APP_KEY/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }else
        Retrofit.Builder()
            .baseUrl("https://podcast.stream-host.example/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    return retrofit.create(SmvApi::class.java)
}

/**
 * The fragment must be attached, because activity!! throws otherwise. The identity key falls back
 * to an empty string if it was never saved.
 */
fun sendNotification(notif_name: String, status: Int, fragment: Fragment){
  val mSharedPreference = fragment.activity!!.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
  val identity_key = mSharedPreference.getString("identity_key", "")
  // The token is null until Firebase has issued one; nothing is sent then, as for the token itself.
  val notif_token = FirebaseInstanceId
      .getInstance().token ?: return

  // The device is fixed to "android". The outcome is only logged, and the caller gets no callback.
  SmvApi.createScalarApi().notificationStatus(identity_key!!,notif_name,status,notif_token,"android","YOUR_APP_KEY")
      .enqueue(object : Callback<String>{

          override fun onFailure(call: Call<String>?, t: Throwable?) {
                 if (t!=null)
                     Log.d("errorNotif","$t")
              else
                  Log.d("errorNotif","onFailed")
          }

          override fun onResponse(call: Call<String>?, response: Response<String>?) {
              if (response!!.isSuccessful)
                    Log.d("success",response.message())
              else
                  Log.d("errorNotif",response.message())
          }

      })

}


fun downloadMedia(downloadLink : String,link: String, context: Context, fragment:Fragment, type:String?){
 if (type=="video") {
     // For a link made of the prefix followed by abc/ddl, this yields abc, which videoDownload
     // wraps back into video/abc/ddl.
     val videoName = downloadLink.removePrefix(VIDEO_LINK_PREFIX)
         .removeSuffix("/ddl")

     callBody = downloadApi(type).videoDownload(videoName)

 }
 else {
     // Encoded spaces are decoded because Retrofit encodes path values itself, so "my%20show"
     // becomes "my show" and is sent encoded once.
     val audioName : String = downloadLink.removePrefix(AUDIO_LINK_PREFIX).replace("%20"," ")

     callBody =  downloadApi(type).audioDownload(audioName)
 }
  // The downloader is created before the response arrives and holds the fragment until the write
  // finishes.
  val mediaDownloader = MediaDownloader(fragment)
  callBody!!.enqueue(object : Callback<ResponseBody>{

      override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
            if (t!=null)
                 Log.d("errorVideo", "$t")
             else
                 Log.d("errorVideo","onFailed")
      }

      override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
          // Both branches start the same write in a GlobalScope coroutine, which takes it off the
          // callback thread but does not tie it to the fragment's lifecycle.
          if (response!!.isSuccessful) {
             if (type=="video")
                 GlobalScope.launch {mediaDownloader.downloadFile(response.body(),context,downloadLink,link, type)}
            else
                GlobalScope.launch {mediaDownloader.downloadFile(response.body(),context,downloadLink,link, type) }
          }
          else { Log.d("errorVideo",response.message()) }
      }
  })

}


/**
 * The service must use a JSON converter, such as one from createApi, because the result is parsed
 * as BaseModel.
 */
fun getMediaContent(service: SmvApi, type: String?,
                    onSuccess: (mainData: Data) -> Unit,
                    onError: (error: String) -> Unit) {

    // Only the exact string "video" selects the video menu; anything else falls through to audio.
    if (type=="video")
    call = service.getVideosContent("YOUR_APP_KEY")
    else
        call = service.getAudiosContent("YOUR_APP_KEY")

    // Every failure and every unsuccessful response reach onError.
    call!!.enqueue(object : Callback<BaseModel> {

        override fun onFailure(call: Call<BaseModel>?, t: Throwable?) {
            onError("Retrofit Failure")

        }

        override fun onResponse(call: Call<BaseModel>?, response: Response<BaseModel>?) {
            if (response!!.isSuccessful) {
                // A successful response with no body makes body()!! throw. Otherwise onSuccess
                // receives only the data field of the model.
                val responseData: Data= response.body()!!.data
                onSuccess(responseData)

            }
            else onError(response.message())
        }
    })
}
}
