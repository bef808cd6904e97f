package com.dalravan.paramount.podcast

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalravan.paramount.model.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DownloadClickListener(
    private val adapter: PodcastMediaAdapter,
    private val holder: RecyclerView.ViewHolder,
    private val media: Media
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The holder must be a VHItem, or this cast throws.
        val vhItem = holder as PodcastMediaAdapter.VHItem
        val downloadButton = vhItem.downloadButton

        // Starting state
        downloadButton.setIndeterminate()
        downloadButton.setIndeterminateBgColor(Color.TRANSPARENT)
        downloadButton.setCancelIconWidth(20)
        downloadButton.setCancelIconHeight(20)

        // Start the download in a coroutine unless the download state is 2
        if (media.download != 2) {
            // The button is reset even when state 2 skips the download. The coroutine runs on the
            // main thread: the offline branch of downloadManager touches views (snackbar, button).
            GlobalScope.launch(Dispatchers.Main) {
                adapter.viewModel.downloadManager(
                    media.downloadLink,
                    media.link,
                    adapter.context,
                    media.type,
                    adapter.fragment,
                    vhItem.downloadButton
                )
            }
        }
    }
}
