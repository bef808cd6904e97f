/*
 * Wires a VideoRepository from the Room database's media DAO, the API client and a single-thread
 * executor, then wraps it in a MediaViewModelFactory for the given fragment.
 */
package com.dalravan.paramount.utils

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dalravan.paramount.room.SmvRoomDatabase
import com.dalravan.paramount.room.VideoRepository
import com.dalravan.paramount.services.SmvApi
import com.dalravan.paramount.viewmodel.MediaViewModelFactory
import java.util.concurrent.Executors

/**
 * Methods used to inject classes needed for Fragments.
 */
object ViewModelFactories {



    fun createVideoRepository(context: Context, fragment: Fragment): VideoRepository{
        val db = SmvRoomDatabase.getInstance(context)
        val retrofit = SmvApi.createApi()
        val mediaDao = db.getMediaDao()
        // Each call builds a new repository with its own single-thread executor.
        val executor = Executors.newSingleThreadExecutor()
        return VideoRepository(retrofit, mediaDao, executor, fragment)
    }

    /**
     * Every factory gets a freshly built repository.
     */
    fun createViewModelFactory(context: Context, fragment: Fragment): ViewModelProvider.Factory = MediaViewModelFactory(createVideoRepository(context, fragment))

}
