/*
 * Shows a podcast episode list on tablets in one of two modes: video when the hosting fragment is
 * a PlaylistFragment, audio otherwise. setVideo keeps only the episodes of the matching type and
 * compares two JSON episode lists stored in SharedPreferences by link. It starts view-model
 * download calls for added and removed episodes, then swaps in the filtered list and rebinds.
 * onBindViewHolder fills each row and also drives header views in the fragment's layout: subscribe
 * button, options button, checkbox, description and image. A dialog toggles the alert and
 * auto-download preferences, and setHeader loads the header once until setVideo sets refresh.
 */
package com.dalravan.paramount.podcast

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalravan.paramount.MainActivity
import com.dalravan.paramount.R
import com.dalravan.paramount.fragment.PlaylistFragment
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.viewModel.MediaViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * The fragment type decides the mode: PlaylistFragment means video, any other fragment means
 * audio. Header views are looked up in the fragment's own layout rather than in the row.
 */
class PodcastMediaTabletAdapter(private val viewModel: MediaViewModel, private val context: Context, var fragment: Fragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list currently displayed. setVideo assigns it, and getItemCount reports 1 while it is
     * empty.
     */
    private var medias = listOf<Media>()
    /**
     * These four lists hold the last decoded contents of the stored old/new lists; when a key is
     * absent, setVideo leaves the previously decoded value in place.
     */
    private var oldVideos= listOf<Media>()
    private var newVideos= listOf<Media>()
    private var oldAudios = listOf<Media>()
    private var newAudios = listOf<Media>()
    /**
     * Holds the per-mode subscription flags (abonneVideoAlert, abonneVideoDownload,
     * abonneAudioAlert, abonneAudioDownload) and the stored old/new episode lists as JSON.
     */
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
    /**
     * Reused buffer that setVideo refills. medias is assigned this same instance, so clearing it
     * at the start of the next setVideo also empties the displayed list until the reassignment at
     * the end.
     */
    private val mediaList = ArrayList<Media>()
    /**
     * Set to 1 once setHeader has filled the header; while it is 1 and refresh is false, setHeader
     * does nothing.
     */
    var loaded = 0
    /**
     * Copied from setVideo's swipe flag and cleared by setHeader after it reloads, so a swipe
     * refresh forces one header reload.
     */
    var refresh = false
    companion object {
        /**
         * The only view type the adapter returns; as a companion member, it is shared by every
         * instance.
         */
        private var mainViewType = 1
    }

    override fun getItemCount(): Int {
        // An empty list still binds one hidden row, so onBindViewHolder shows the empty state.
        return if (medias.isEmpty()) 1 else medias.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val displayMetrics = DisplayMetrics()
        // The `!!` throws if the fragment is no longer attached to an activity when a row is
        // created.
        fragment.activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val mVH: RecyclerView.ViewHolder
        mVH = if (viewType == mainViewType) {
            val mGroup: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_podcast_media_item_layout, parent, false)
            VHItem(mGroup)
        } else {
            val mGroup: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_podcast_media_item_layout, parent, false)
            VHItem(mGroup)
        }
        return mVH
    }

    /**
     * Takes the full media list and a swipe-refresh flag. The flag is stored for setHeader, and
     * only items whose type equals exactly "video" (video mode) or "audio" (audio mode) are kept.
     */
    internal fun setVideo(medias: List<Media>, swipreRefresh: Boolean) {
        this.refresh = swipreRefresh
        mediaList.clear()
        if (fragment is PlaylistFragment)
        {
            for (i in medias) {
                if (i.type == "video") {
                    mediaList.add(i)
                }
            }

            // Each getString returns null when that list has never been stored; in that case, the
            // matching field keeps its earlier value.
            val oldVideosString= sharedPreferences.getString("oldVideoList",null)
            val newVideosString= sharedPreferences.getString("newVideoList",null)
            val emptyList = emptyList<Media>()
            val gson = Gson()
            // The serialized empty list, which is written back as the stored old list after a
            // diff.
            val json = gson.toJson(emptyList)
            if(oldVideosString!=null) {
                // The TypeToken subclass carries the generic type List<Media> at runtime, so Gson
                // builds Media objects rather than generic maps.
                val oj = gson.fromJson<List<Media>>(oldVideosString,OldVideosTypeToken().type)
                oldVideos= oj
            }
            if(newVideosString!=null) {
                val nj = gson.fromJson<List<Media>>(newVideosString,NewVideosTypeToken().type)
                newVideos= nj
            }

            // The diff runs only when both lists are non-empty and unequal under List equality,
            // which compares elements in order with Media's equals.
            if(oldVideos.isNotEmpty() && newVideos.isNotEmpty() &&oldVideos !=newVideos) {
                // Links are compared as strings with contains, a linear scan per episode. Example:
                // old links [a, b] and new links [b, c] give c as added and a as removed.
                val oldLink=ArrayList<String?>()
                for(video in oldVideos)
                {
                    oldLink.add(video.link)
                }
                for(video in newVideos)
                {
                    if(!oldLink.contains(video.link))
                    {
                        // Added episodes are handed to downloadAbonnementElementPresent only while
                        // auto-download is on. Removed episodes below go to
                        // downloadAbonnementElementNotPresent whatever this flag is.
                        if(sharedPreferences.getBoolean("abonneVideoDownload", false)) {
                            // Each call runs in its own GlobalScope coroutine on the default
                            // dispatcher, not bound to the adapter or fragment lifecycle, so the
                            // calls may finish in any order.
                            GlobalScope.launch {
                                viewModel.downloadAbonnementElementPresent(video.downloadLink,video.link, context, "video")
                            }
                        }
                    }
                }

                val newLink=ArrayList<String?>()
                for(video in newVideos)
                {
                    newLink.add(video.link)
                }
                for(video in oldVideos)
                {
                    if(!newLink.contains(video.link))
                    {
                        GlobalScope.launch {
                            viewModel.downloadAbonnementElementNotPresent(video.downloadLink,video.link, context, "video")
                        }
                    }
                }
                
                // Stores the empty list as oldVideoList with apply, which writes asynchronously.
                // While the stored old list stays empty, later setVideo calls skip the diff, and
                // newVideoList is left as it is.
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putString("oldVideoList",json)
                editor.apply()
            }
        }
        else {
            // Audio mode mirrors the video branch with the audio keys and the abonneAudioDownload
            // flag.
            for (i in medias) {
                if (i.type == "audio") {
                    mediaList.add(i)
                }
            }
            val oldAudiosString= sharedPreferences.getString("oldAudioList",null)
            val newAudiosString= sharedPreferences.getString("newAudioList",null)
            val emptyList = emptyList<Media>()
            val gson = Gson()
            val json = gson.toJson(emptyList)
            if(oldAudiosString!=null) {
                val oj = gson.fromJson<List<Media>>(oldAudiosString,OldAudiosTypeToken().type)
                oldAudios= oj
            }
            if(newAudiosString!=null) {
                val nj = gson.fromJson<List<Media>>(newAudiosString,NewAudiosTypeToken().type)
                newAudios= nj
            }

            if(oldAudios.isNotEmpty() && newAudios.isNotEmpty() &&oldAudios !=newAudios) {
                val oldLink=ArrayList<String?>()
                for(audio in oldAudios)
                {
                    oldLink.add(audio.link)
                }
                for(audio in newAudios)
                {
                    if(!oldLink.contains(audio.link))
                    {
                        if(sharedPreferences.getBoolean("abonneAudioDownload", false)) {
                            GlobalScope.launch {
                                viewModel.downloadAbonnementElementPresent(audio.downloadLink,audio.link, context, "audio")
                            }
                        }
                    }
                }

                val newLink=ArrayList<String?>()
                for(audio in newAudios)
                {
                    newLink.add(audio.link)
                }
                for(audio in oldAudios)
                {
                    if(!newLink.contains(audio.link))
                    {
                        GlobalScope.launch {
                            viewModel.downloadAbonnementElementNotPresent(audio.downloadLink,audio.link, context, "audio")
                        }
                    }
                }

                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putString("oldAudioList",json)
                editor.apply()
            }
        }
            // notifyDataSetChanged rebinds every row, and each bind also re-runs the header setup
            // and dialog creation in onBindViewHolder.
            this.medias = mediaList
            notifyDataSetChanged()
        fragment.activity!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header views belong to the fragment's layout. They are made visible and the spinner hidden on
        // every bind, so this requires the fragment to have its view.
        val headerImage = fragment.view!!.findViewById<ImageView>(R.id.podcastHeaderImage)
        val abonnement = fragment.view!!.findViewById<Button>(R.id.podcastAbonnement)
        val option = fragment.view!!.findViewById<ImageButton>(R.id.podcastOption)
        val checkbox = fragment.view!!.findViewById<CheckBox>(R.id.checkbox_abonnement)
        val description = fragment.view!!.findViewById<TextView>(R.id.podcastDescriptionHeader)
        val progressBar= fragment.view!!.findViewById<ProgressBar>((R.id.spinner))
        option.visibility=View.VISIBLE
        headerImage.visibility=View.VISIBLE
        abonnement.visibility = View.VISIBLE
        checkbox.visibility=View.VISIBLE
        description.visibility=View.VISIBLE
        progressBar.visibility = View.GONE
        // The single row bound for an empty list is hidden, so only the header and empty-state
        // text show.
        holder.itemView.visibility = if (medias.isEmpty()) View.GONE else View.VISIBLE

        if (fragment is PlaylistFragment) {
            // The header loads once there are episodes (and with them the stored header).
            if (medias.isNotEmpty()) GlobalScope.launch(Dispatchers.Main) {
                setHeader("video")
            }

            // A new dialog is built on every bind, and the option and subscribe buttons get new
            // listeners. The dialog from the most recent bind is the one those buttons open.
            val inflater = fragment.activity!!.layoutInflater
            val view: View = inflater.inflate(R.layout.custom_toast, null)
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setView(view)
            // Cancelling reports the alert preference to the view model as 1 or 0 under
            // "podcaststream-after", then brings the header in line with the stored flags.
            builder.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
                if(sharedPreferences.getBoolean("abonneVideoAlert", false))
                {
                    viewModel.sendNotificationStatus("podcaststream-after",1)
                }
                else
                {
                    viewModel.sendNotificationStatus("podcaststream-after",0)
                }
                // Either flag counts as subscribed. Example: alert false and download true show
                // the options button, tick the checkbox and show the subscribed label.
                if (sharedPreferences.getBoolean("abonneVideoAlert", false)|| sharedPreferences.getBoolean("abonneVideoDownload", false)) {
                    option.visibility=View.VISIBLE
                    checkbox.isChecked=true
                    abonnement.text=context.getString(R.string.profile_podcast_header_abonne)
                } else {
                    option.visibility=View.INVISIBLE
                    checkbox.isChecked=false
                    abonnement.text=context.getString(R.string.profile_podcast_header_s_abonner)
                }})
            val dialog = builder.create()
            val closeButton = view.findViewById<ImageButton>(R.id.toast_close)
            val checkboxAlerts = view.findViewById<CheckBox>(R.id.checkbox_alerts)
            val checkboxDownload = view.findViewById<CheckBox>(R.id.checkbox_download)
            // The same sync is applied straight away, so the header matches the stored flags
            // before the dialog is ever opened.
            if (sharedPreferences.getBoolean("abonneVideoAlert", false)|| sharedPreferences.getBoolean("abonneVideoDownload", false)) {
                option.visibility=View.VISIBLE
                checkbox.isChecked=true
                abonnement.text=context.getString(R.string.profile_podcast_header_abonne)
            } else {
                option.visibility=View.INVISIBLE
                checkbox.isChecked=false
                abonnement.text=context.getString(R.string.profile_podcast_header_s_abonner)
            }
            checkboxAlerts.isChecked = sharedPreferences.getBoolean("abonneVideoAlert", false)
            checkboxDownload.isChecked = sharedPreferences.getBoolean("abonneVideoDownload", false)
            // Each checkbox saves its own flag on every click via apply. The header changes only
            // when the dialog is cancelled.
            checkboxAlerts.setOnClickListener {
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("abonneVideoAlert", checkboxAlerts.isChecked)
                editor.apply()
            }
            checkboxDownload.setOnClickListener {

                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("abonneVideoDownload", checkboxDownload.isChecked)
                editor.apply()
            }
            // Both the options button and the subscribe button open the dialog, and the close
            // button cancels it, which triggers the cancel listener above.
            option.setOnClickListener(ShowVideoDialogListener(dialog))
            closeButton.setOnClickListener(CancelVideoDialogListener(dialog))
            abonnement.setOnClickListener(OpenVideoDialogListener(dialog))
        }
        else {

            // The header loads once there are episodes (and with them the stored header).
            if (medias.isNotEmpty()) GlobalScope.launch(Dispatchers.Main) {
                setHeader("audio")
            }

            val inflater = fragment.activity!!.layoutInflater
            val view: View = inflater.inflate(R.layout.custom_toast, null)
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setView(view)
            // The audio mode reports under "podcaststream-paramount-stories" and reads the audio
            // flags.
            builder.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
                if(sharedPreferences.getBoolean("abonneAudioAlert", false))
                {
                    viewModel.sendNotificationStatus("podcaststream-paramount-stories",1)
                }
                else
                {
                    viewModel.sendNotificationStatus("podcaststream-paramount-stories",0)
                }
                if (sharedPreferences.getBoolean("abonneAudioAlert", false)|| sharedPreferences.getBoolean("abonneAudioDownload", false)) {
                    option.visibility=View.VISIBLE
                    checkbox.isChecked=true
                    abonnement.text=context.getString(R.string.profile_podcast_header_abonne)
                } else {
                    option.visibility=View.INVISIBLE
                    checkbox.isChecked=false
                    abonnement.text=context.getString(R.string.profile_podcast_header_s_abonner)
                }})

            // The audio close button dismisses rather than cancels, so this dismiss listener does
            // the reporting and syncing. setOnDismissListener on the builder needs API 17, hence
            // the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                builder.setOnDismissListener(DialogInterface.OnDismissListener { dialog ->
                    if(sharedPreferences.getBoolean("abonneAudioAlert", false))
                    {
                        viewModel.sendNotificationStatus("podcaststream-paramount-stories",1)
                    }
                    else
                    {
                        viewModel.sendNotificationStatus("podcaststream-paramount-stories",0)
                    }
                    if (sharedPreferences.getBoolean("abonneAudioAlert", false)|| sharedPreferences.getBoolean("abonneAudioDownload", false)) {
                        option.visibility=View.VISIBLE
                        checkbox.isChecked=true
                        abonnement.text=context.getString(R.string.profile_podcast_header_abonne)
                    } else {
                        option.visibility=View.INVISIBLE
                        checkbox.isChecked=false
                        abonnement.text=context.getString(R.string.profile_podcast_header_s_abonner)
                    }})

            val dialog = builder.create()
            val closeButton = view.findViewById<ImageButton>(R.id.toast_close)
            val checkboxAlerts = view.findViewById<CheckBox>(R.id.checkbox_alerts)
            val checkboxDownload = view.findViewById<CheckBox>(R.id.checkbox_download)
            // Initial header sync from the stored audio flags, done before the dialog is shown.
            if (sharedPreferences.getBoolean("abonneAudioAlert", false)|| sharedPreferences.getBoolean("abonneAudioDownload", false)) {
                option.visibility=View.VISIBLE
                checkbox.isChecked=true
                abonnement.text=context.getString(R.string.profile_podcast_header_abonne)
            } else {
                option.visibility=View.INVISIBLE
                checkbox.isChecked=false
                abonnement.text=context.getString(R.string.profile_podcast_header_s_abonner)
            }
            checkboxAlerts.isChecked = sharedPreferences.getBoolean("abonneAudioAlert", false)
            checkboxDownload.isChecked = sharedPreferences.getBoolean("abonneAudioDownload", false)
            checkboxAlerts.setOnClickListener {
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("abonneAudioAlert", checkboxAlerts.isChecked)
                editor.apply()
            }
            checkboxDownload.setOnClickListener {

                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putBoolean("abonneAudioDownload", checkboxDownload.isChecked)
                editor.apply()
            }
            option.setOnClickListener(ShowAudioDialogListener(dialog))
            // Closes the dialog with dismiss, which runs the dismiss listener registered above.
            closeButton.setOnClickListener(DismissAudioDialogListener(dialog))
            abonnement.setOnClickListener(OpenAudioDialogListener(dialog))
        }

            // A non-empty list hides the placeholder and empty-state texts. Which ones are hidden
            // depends on the fragment type.
            if(medias.isNotEmpty())
            {
                // These empty-state TextViews are looked up in the activity's whole view tree, not
                // in the fragment's view.
                if (fragment is PlaylistFragment) {
                    fragment.activity!!.findViewById<TextView>(R.id.mockListTestText).visibility=View.GONE
                    fragment.activity!!.findViewById<TextView>(R.id.mockListTestAfterText).visibility=View.GONE
                } else {
                    fragment.activity!!.findViewById<TextView>(R.id.mockListTestTextAudio).visibility=View.GONE
                    fragment.activity!!.findViewById<TextView>(R.id.mockListAudioTestAfterText).visibility=View.GONE
                }
                val media = medias[position]
                // The player gets the tapped episode followed by the rest of the list. Example:
                // position 2 of 5 gives subList(2, 5), three items starting with the tapped one;
                // position 0 passes the whole list. subList returns a view backed by medias.
                val playlist = if (position == 0) medias else medias.subList(position, medias.size)
                when (holder) {

                    is VHItem -> {

                        // The `!!` throws if an episode has no title; the title is uppercased with
                        // the default locale.
                        holder.titleView.text = media.title!!.toUpperCase()
                        // With a description present, the title's top is pinned to the date's top;
                        // without one, below the date as in the XML (a recycled row drops its old
                        // description and anchor).
                        val described = media.description !=null && media.description!=""
                        if(described) {
                            holder.descriptionView.visibility=View.VISIBLE
                            holder.descriptionView.text=media.description
                        } else {
                            holder.descriptionView.visibility=View.GONE
                        }
                        val set = ConstraintSet()
                        set.clone(holder.itemLayout)
                        set.connect(
                            R.id.podcastTitle,
                            ConstraintSet.TOP,
                            R.id.podcastDate,
                            if (described) ConstraintSet.TOP else ConstraintSet.BOTTOM,
                            0
                        )
                        set.applyTo(holder.itemLayout)

                        when{
                            // A non-null progress above 98 counts as finished, and the stored
                            // progress is reset to 0 through the view model. Example: 99 triggers
                            // the reset, and 50 sets the bar to 50.
                            media.progress is Int  && media.progress is Int ->
                            {
                                if(media.progress!! > 98)
                                {
                                    GlobalScope.launch {
                                        viewModel.setprogress(0,media.link)
                                    }
                                }
                                else{
                                    holder.progressBar.progress = media.progress!!
                                }
                            }
                            else   -> holder.progressBar.progress = 0 }


                        when{
                            // Download state: 0 shows the idle green dot, 1 shows the finished
                            // tick, and any other value, including null, shows the indeterminate
                            // spinner.
                            media.download== 0  ->
                            {
                                holder.downloadButton.setIdle()
                                holder.downloadButton.setIdleBgColor(Color.TRANSPARENT)
                                holder.downloadButton.setIdleIcon(ContextCompat.getDrawable(context,R.drawable.dot_green))
                            }
                            media.download==1  ->
                            {
                                holder.downloadButton.setFinish()
                                holder.downloadButton.setFinishBgColor(Color.TRANSPARENT)
                                holder.downloadButton.setFinishIcon(ContextCompat.getDrawable(context,R.drawable.done))
                            }
                            else   ->
                            {
                                holder.downloadButton.setIndeterminate()
                                holder.downloadButton.setIndeterminateBgColor(Color.TRANSPARENT)
                                holder.downloadButton.setCancelIconWidth(20)
                                holder.downloadButton.setCancelIconHeight(20)
                            }
                        }

                        // The play button receives the trimmed playlist and the tapped episode.
                        holder.playButton.setOnClickListener(PlayButtonClickListener(playlist,media))

                        // A tap shows the spinner at once. The view model's downloadManager starts
                        // only when download is not 2; with 2, the tap changes only the button's
                        // look.
                        holder.downloadButton.setOnClickListener {
                            holder.downloadButton.setIndeterminate()
                            holder.downloadButton.setIndeterminateBgColor(Color.TRANSPARENT)
                            holder.downloadButton.setCancelIconWidth(20)
                            holder.downloadButton.setCancelIconHeight(20)
                            if(media.download!=2)
                            {
                                GlobalScope.launch(Dispatchers.Main) {
                                    // The button is passed along so the view model can update it
                                    // while the download runs on the main dispatcher.
                                    viewModel.downloadManager(
                                        media.downloadLink,
                                        media.link,
                                        context,
                                        media.type,
                                        fragment,
                                        holder.downloadButton
                                    )
                                }
                            }
                        }
                        // After the when above, the bar is set again from media.progress. For a
                        // value over 98, the bar shows that value while the reset runs.
                        holder.progressBar.isIndeterminate=false
                        holder.progressBar.progress= media.progress!!
                    }
                }

            }
            else if(medias.isEmpty())
            {

                // Empty state: the subscription controls are hidden and the mode's "after" text is
                // shown.
                option.visibility=View.GONE
                checkbox.visibility=View.GONE
                abonnement.visibility = View.GONE
                if (fragment is PlaylistFragment) {
                    fragment.activity!!.findViewById<TextView>(R.id.mockListTestAfterText).visibility=View.VISIBLE
                } else
                    fragment.activity!!.findViewById<TextView>(R.id.mockListAudioTestAfterText).visibility=View.VISIBLE
            }
    }

    /**
     * Looks up the row's views once per inflated row so later binds reuse them.
     */
    inner class VHItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var titleView: TextView
        internal var descriptionView: TextView
        internal var downloadButton: DownloadButtonProgress
        internal var playButton: ImageButton
        internal var progressBar: ProgressBar
        internal var itemLayout: ConstraintLayout
        init {  titleView = itemView.findViewById(R.id.podcastTitle)
                descriptionView = itemView.findViewById(R.id.podcastDescription)
                downloadButton = itemView.findViewById(R.id.podcastDownloadButton)
                playButton = itemView.findViewById(R.id.podcastPlayButton)
                progressBar = itemView.findViewById(R.id.podcastProgressBar)
                itemLayout = itemView.findViewById(R.id.fragmentPodcastMainItem)

        }
    }


    /**
     * Every position uses the same view type, so all rows share one pool.
     */
    override fun getItemViewType(position: Int): Int {
        return mainViewType
    }

    /**
     * Holds only the dialog and shows it on click.
     */
    private class ShowVideoDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.show()
        }
    }

    /**
     * Cancels the dialog, which runs the video cancel listener.
     */
    private class CancelVideoDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.cancel()
        }
    }

    /**
     * Used for the subscribe button, and it shows the same dialog as the options button.
     */
    private class OpenVideoDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.show()
        }
    }

    /**
     * Gson needs a concrete TypeToken subclass to read List<Media>; the four token classes are
     * identical in content.
     */
    private class OldVideosTypeToken : TypeToken<List<Media>>() {

    }

    private class NewVideosTypeToken : TypeToken<List<Media>>() {

    }

    private class OldAudiosTypeToken : TypeToken<List<Media>>() {

    }

    private class NewAudiosTypeToken : TypeToken<List<Media>>() {

    }

    /**
     * Shows the audio dialog from the options button.
     */
    private class ShowAudioDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.show()
        }
    }

    /**
     * Dismisses the audio dialog, which runs its dismiss listener.
     */
    private class DismissAudioDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Shows the audio dialog from the subscribe button.
     */
    private class OpenAudioDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.show()
        }
    }

    /**
     * Fills the header description and image for "video" or for any other type as audio. Each
     * value is fetched in a GlobalScope coroutine and awaited inside runBlocking, so the calling
     * thread waits for it before setting the views.
     */
    suspend fun setHeader(type: String)
    {
        val headerImage = fragment.view!!.findViewById<ImageView>(R.id.podcastHeaderImage)
        val description = fragment.view!!.findViewById<TextView>(R.id.podcastDescriptionHeader)

        if (type == "video") {
            // Loads on the first call or after a swipe refresh; otherwise the header keeps what it
            // already shows.
            if (loaded != 1 || refresh) {
                    val yourTypeface = ResourcesCompat.getFont(context, R.font.montserrat_bold)
                    description.typeface = yourTypeface

                    val maintext = GlobalScope.async {
                        // The header is requested twice, once for the description and once for the
                        // thumbnail, and a null header yields null for either value.
                        viewModel.getVideoHeader()?.description
                    }
                    // A null or empty description falls back to the placeholder string; either
                    // text is uppercased.
                    runBlocking { if (maintext.await() == null || maintext.await() == "") description.text = context.getString(R.string.placeholder_description).toUpperCase() else description.text = maintext.await()!!.toUpperCase() }

                    val thumbnail = GlobalScope.async {
                        viewModel.getVideoHeader()?.thumbnail
                    }
                    runBlocking {
                        // A null or empty thumbnail shows the bundled video header drawable; any
                        // other value is loaded by Glide into the header image.
                        if (thumbnail.await() == null)
                            headerImage.setImageResource(R.drawable.podcastheader_video)
                        else if (thumbnail.await() != "")
                            Glide.with(context).load(thumbnail.await()).into(headerImage)
                        else
                            headerImage.setImageResource(R.drawable.podcastheader_video)
                    }

                // Marked only after both values are set, so a reload happens again only when
                // refresh is set.
                loaded = 1
                refresh = false
            }
        }
        else
        {
            // The audio path mirrors the video path with the audio header, placeholder and
            // drawable.
            if (loaded != 1 || refresh) {
                val yourTypeface = ResourcesCompat.getFont(context, R.font.montserrat_bold)
                description.typeface = yourTypeface

                val maintext = GlobalScope.async {
                    viewModel.getAudioHeader()?.description
                }
                runBlocking { if (maintext.await() == null || maintext.await() == "") description.text = context.getString(R.string.placeholder_description_audio).toUpperCase() else description.text = maintext.await()!!.toUpperCase() }

                val thumbnail = GlobalScope.async {
                    viewModel.getAudioHeader()?.thumbnail
                }
                runBlocking {
                    if (thumbnail.await() == null)
                        headerImage.setImageResource(R.drawable.podcastheader_audio)
                    else if (thumbnail.await() != "")
                        Glide.with(context).load(thumbnail.await()).into(headerImage)
                    else
                        headerImage.setImageResource(R.drawable.podcastheader_audio)
                }

                loaded = 1
                refresh = false
            }
        }
    }


        /**
         * Starts playback through the view model's connectivityCheck with the trimmed playlist. In
         * video mode, it also pauses the activity's ExoPlayer service if it is playing; the cast
         * to MainActivity throws if the activity is another type.
         */
        internal inner class PlayButtonClickListener(private val playlist: List<Media>, private val media: Media) : View.OnClickListener {
        override fun onClick(view: View) {

            // Launched on Main from a click, this coroutine is queued, so the pause below runs
            // before connectivityCheck starts.
            GlobalScope.launch(Dispatchers.Main) {
                viewModel.connectivityCheck(playlist, media, context, fragment)
            }
            if (fragment is PlaylistFragment) {
                val exoplayerService = (fragment.activity as MainActivity).exoPlayerService
                if (exoplayerService.isPlaying()) {
                    exoplayerService.pause()
                }
            }
        }

    }
}
