/*
 * Builds a MediaViewModel around the given VideoRepository for ViewModelProvider; asking for any
 * other class throws.
 */
package com.dalravan.paramount.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalravan.paramount.room.VideoRepository
import com.dalravan.paramount.viewModel.MediaViewModel

@Suppress("UNCHECKED_CAST")
class MediaViewModelFactory(
    private val videoRepository: VideoRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of MediaViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(MediaViewModel::class.java)) {
            return MediaViewModel(videoRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
