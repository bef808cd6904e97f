/*
 * Reacts to lifecycle events and also acts as an uncaught-exception handler. On create, it starts
 * a background coroutine that loads all video and audio media from the Room database in parallel
 * and resets the download state of each item not marked 1 to 0. On start, it writes a true CREATE
 * flag to shared preferences. The resume, pause, stop and destroy handlers are empty.
 */
package com.dalravan.paramount.utils

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.dalravan.paramount.room.SmvRoomDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MyLifeCycleObserver(private val context: Context) :
    Thread.UncaughtExceptionHandler, LifecycleObserver {

    /**
     * Only logs a fixed tag. Nothing about the thread or the throwable is recorded, and neither is
     * passed on.
     */
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Log.d("lifecycle", "CRASH")

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun logCreate() {

        GlobalScope.launch {
            val db = SmvRoomDatabase.getInstance(context)
            val dao = db.getMediaDao()

            // Both queries start before either is awaited, so the video and audio lists load
            // concurrently.
            val allvideos = GlobalScope.async { dao.getVideoMedia() }
            val allaudios = GlobalScope.async { dao.getAudioMedia() }

            // Every media whose stored status is not 1 gets its status reset to 0
            allvideos.await().forEach {
                val bool = dao.getDownloadState(it.link)
                if (bool != 1) {
                    dao.updateDownloadState(it.link, 0)
                }
            }
            allaudios.await().forEach {
                val bool = dao.getDownloadState(it.link)
                if (bool != 1) {
                    dao.updateDownloadState(it.link, 0)
                }
            }

        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun logStart() {
        // The flag is set on every start, not only the first, and apply() writes it to disk
        // asynchronously.
        val prefs = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            val editor = prefs.edit()
        editor.putBoolean("CREATE", true)
        editor.apply()

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun logResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun logPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun logStop() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun logDestroy() {

    }


}
