package com.dalravan.paramount.podcast

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalravan.paramount.model.Media
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DownloadClickListener(
    private val adapter: PodcastMediaAdapter,
    private val holder: RecyclerView.ViewHolder,
    private val media: Ref.ObjectRef<Media>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The holder must be a VHItem, or this cast throws.
        val vhItem = holder as PodcastMediaAdapter.VHItem
        val downloadButton = vhItem.downloadButton

        // Starting state
        downloadButton.e()
        // A colour int of 0 is fully transparent.
        downloadButton.setIndeterminateBgColor(0)
        downloadButton.setCancelIconWidth(20)
        downloadButton.setCancelIconHeight(20)

        // Start the download in a coroutine unless the download state is 2
        if (media.element.download != 2) {
            // The button is reset even when state 2 skips the download. The media fields are read
            // when the coroutine runs, not at click time.
            GlobalScope.launch(Dispatchers.IO) {
                adapter.viewModel.downloadManager(
                    media.element.downloadLink,
                    media.element.link,
                    adapter.context,
                    media.element.type,
                    adapter.fragment,
                    vhItem.downloadButton
                )
            }
        }
    }
}
