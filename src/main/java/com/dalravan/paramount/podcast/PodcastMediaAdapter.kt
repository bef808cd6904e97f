/*
 * Feeds a RecyclerView with one header row followed by media rows of a single kind: video when the
 * host fragment is a PodcastFragment, audio otherwise. setVideo filters the incoming list and
 * compares two JSON media lists stored in shared preferences by link, starting background calls on
 * the MediaViewModel for added and removed items. It then swaps the list in and redraws every row.
 * onBindViewHolder fills item rows and the header row, whose subscription dialog reads and writes
 * alert and auto-download flags in the same preferences. setHeader loads the header text and image
 * once, and again only after a refreshing setVideo call, through the shared loaded and refresh
 * flags.
 */
package com.dalravan.paramount.podcast

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalravan.paramount.R
import com.dalravan.paramount.fragment.PodcastFragment
import com.dalravan.paramount.model.Data
import com.dalravan.paramount.model.Header
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.room.VideoRepository
import com.dalravan.paramount.services.SmvServices
import com.dalravan.paramount.utils.ViewModelFactories
import com.dalravan.paramount.viewModel.MediaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The fragment's type picks the mode everywhere in this class: a PodcastFragment means video rows
 * and the video preference keys, and any other fragment means audio rows and the audio keys.
 */
class PodcastMediaAdapter(var viewModel: MediaViewModel, var context: Context, var fragment: Fragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set by setVideo from its swipe-refresh argument and cleared by setHeader after a header
     * load. While true, the next header bind reloads even if loaded is already 1.
     */
    var refresh:Boolean = false
    /**
     * 0 until setHeader has filled the header once, then 1. Together with refresh it keeps
     * repeated header binds from fetching the header again.
     */
    var loaded:Int = 0
    /**
     * The rows being shown, in adapter order shifted by one: adapter position p > 0 shows medias[p
     * - 1], because position 0 is the header.
     */
    private var medias: List<Media> = emptyList()
    /**
     * Last parsed contents of the stored old and new lists. They are fields, so when a preference
     * key is missing on a later call, the value parsed on an earlier call is still compared.
     */
    private var oldVideos: List<Media> = emptyList()
    private var newVideos: List<Media> = emptyList()
    private var oldAudios: List<Media> = emptyList()
    private var newAudios: List<Media> = emptyList()
    /**
     * The one preferences file that holds the stored media lists and the subscription flags for
     * both modes.
     */
    val sharedPreferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
    /**
     * Scratch buffer that setVideo fills with the filtered items. After that it becomes medias and
     * is replaced by a fresh list, so the next call never clears the rows on screen.
     */
    var mediaList: MutableList<Media> = ArrayList()


    @SuppressLint("NotifyDataSetChanged")
    internal fun setVideo(medias: List<Media>, swipreRefresh: Boolean) {
        // Saved for setHeader, so a swipe refresh forces the header to be fetched again on its
        // next bind.
        refresh = swipreRefresh
        mediaList.clear()
        // Video mode keeps only items whose type is exactly "video". The audio branch below does
        // the same with "audio" and its own keys, so any other type is dropped in both modes.
        if(fragment is PodcastFragment){
            for(media in medias){
                if (media.type == "video") {
                    mediaList.add(media)
                }
            }
            // A key that is missing leaves the matching field at its previous value rather than
            // resetting it to empty.
            val oldVideosJson = sharedPreferences.getString("oldVideoList", null)
            val newVideoJson = sharedPreferences.getString("newVideoList", null)
            // Serialised once here and written to oldVideoList after a comparison, so the stored
            // list then holds an empty JSON array.
            val newList: List<Media> = emptyList()
            val gson = Gson()
            val newListString = gson.toJson(newList)
            if (oldVideosJson != null) {
                oldVideos = gson.fromJson<List<Media>>(oldVideosJson, object : TypeToken<List<Media>>() {}.type)
            }
            if (newVideoJson != null) {
                newVideos = gson.fromJson<List<Media>>(newVideoJson, object : TypeToken<List<Media>>() {}.type)
            }
            // The diff runs only when both lists are non-empty and differ by List equality, which
            // compares the elements in order with Media's equals. Two empty lists, or either one
            // empty, skip it entirely.
            if (oldVideos.isNotEmpty() && newVideos.isNotEmpty() && oldVideos != newVideos) {
                // Links are the identity used for matching. For example, with old links [a, b] and
                // new links [b, c], c counts as added and a as removed, while b is left alone.
                val oldVideosString = ArrayList<String>()
                for (i in oldVideos) {
                    oldVideosString.add(i.link)
                }
                // Each link present only in the new list starts a fire-and-forget coroutine on
                // GlobalScope, but only when the auto-download flag for this mode is on. Otherwise
                // nothing is done for added items.
                for (i in newVideos) {
                    if (!oldVideosString.contains(i.link)) {
                        if (sharedPreferences.getBoolean("abonneVideoDownload", false)) {
                            GlobalScope.launch {
                                viewModel.downloadAbonnementElementPresent(i.downloadLink, i.link, context, "video")
                            }
                        }
                    }
                }
                val newVideosString = ArrayList<String>()
                for (i in  newVideos) {
                    newVideosString.add(i.link)
                }
                // Each link present only in the old list starts a
                // downloadAbonnementElementNotPresent call whatever the flags say.
                for (i in oldVideos) {
                    if (!newVideosString.contains(i.link)) {
                        GlobalScope.launch {
                            viewModel.downloadAbonnementElementNotPresent(i.downloadLink, i.link,context,"video")
                        }
                    }
                }
                // Overwrites oldVideoList with an empty JSON array. On the next call oldVideos
                // parses as empty, so the isNotEmpty check fails and no diff runs until the key
                // again holds a non-empty list.
                val editor = sharedPreferences.edit()
                editor.putString("oldVideoList", newListString)
                editor.apply()
            }
        }else{
            // Audio mode mirrors the video branch step for step. It uses the oldAudioList and
            // newAudioList keys, the abonneAudioDownload flag and the "audio" type tag.
            for(media in medias){
                if(media.type =="audio"){
                    mediaList.add(media)
                }
            }
            val oldAudiosJson = sharedPreferences.getString("oldAudioList", null)
            val newAudioJson = sharedPreferences.getString("newAudioList", null)
            val newAudioList: List<Media> = emptyList()
            val gson = Gson()
            val newAudioListString = gson.toJson(newAudioList)
            if (oldAudiosJson != null) {
                oldAudios = gson.fromJson<List<Media>>(oldAudiosJson, object : TypeToken<List<Media>>() {}.type)
            }
            if (newAudioJson != null) {
                newAudios = gson.fromJson<List<Media>>(newAudioJson, object : TypeToken<List<Media>>() {}.type)
            }
            // Same rule as the video branch: the diff runs only for two non-empty lists that
            // differ, and items are matched by link.
            if (oldAudios.isNotEmpty() && newAudios.isNotEmpty() && oldAudios != newAudios) {
                val oldAudiosString = ArrayList<String>()
                for (i in oldAudios) {
                    oldAudiosString.add(i.link)
                }
                for (i in newAudios) {
                    if (!oldAudiosString.contains(i.link)) {
                        if (sharedPreferences.getBoolean("abonneAudioDownload", false)) {
                            GlobalScope.launch {
                                viewModel.downloadAbonnementElementPresent(i.downloadLink, i.link, context, "audio")
                            }
                        }
                    }
                }
                val newAudiosString = ArrayList<String>()
                for (i in  newAudios) {
                    newAudiosString.add(i.link)
                }
                for (i in oldAudios) {
                    if (!newAudiosString.contains(i.link)) {
                        GlobalScope.launch {
                            viewModel.downloadAbonnementElementNotPresent(i.downloadLink, i.link,context,"audio")
                        }
                    }
                }
                val editor = sharedPreferences.edit()
                editor.putString("oldAudioList", newAudioListString)
                editor.apply()
            }
        }
        // The filtered buffer becomes the shown list and a new empty buffer takes its place, so
        // clearing mediaList on the next call cannot touch medias.
        this.medias = mediaList
        mediaList = ArrayList()
        // Every row, the header included, is rebound, since the row count and contents may both
        // have changed.
        notifyDataSetChanged()
        fragment.activity!!

    }
    /**
     * Builds a header holder for TYPE_HEADER and an item holder for TYPE_ITEM. Any other view type
     * also gets an item row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Companion-level flag, so resetting it here affects every instance of this adapter.
        initialized = false
        var vh: RecyclerView.ViewHolder
        if (viewType == TYPE_ITEM) {
            val itemView: View
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_podcast_layout,
                    parent, false)
            vh = VHItem(itemView)
        } else if (viewType == TYPE_HEADER) {
            val headerView: View
            headerView = LayoutInflater.from(parent.context).inflate(R.layout.view_podcast_header_layout,
                    parent, false)
            vh = VHHeader(headerView)
        } else {
            // Fallback for an unknown view type, which inflates the normal item layout.
            val blank = LayoutInflater.from(parent.context).inflate(R.layout.view_podcast_layout,
                    parent, false)
            vh = VHItem(blank)
        }
        return vh
    }

    /**
     * Binds rows only when there is data. With an empty list the single header row hides its
     * subscription controls and shows the activity's title view instead.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Having any items hides the activity-level title view for this mode, which the empty
        // branch below shows again.
        if (medias.isNotEmpty()) {
            var audioTitleView: TextView
            if(fragment is PodcastFragment){
                audioTitleView = fragment.activity!!.findViewById(R.id.textTitle2Podcast)
            }else{
                audioTitleView = fragment.activity!!.findViewById(R.id.textTitle2Audio)
            }
            audioTitleView.visibility = View.GONE
            var model: Media
            var contextu: List<Media>
            // Position 0 is the header. It takes medias[0] only as a placeholder, since the header
            // branch never reads model or contextu.
            if (position == 0) {
                model = medias[position]
                contextu = medias

            } else {
                // For position p the item is medias[p - 1] and contextu is that item plus every
                // item after it. For example, with 3 items at position 2, model is medias[1] and
                // contextu is medias[1..2].
                model = medias[position - 1]
                contextu = medias.subList(position - 1, (medias).size)
            }
            if (holder is VHItem) {
                holder.title2.text = model.title!!.toUpperCase()
                // A description counts as present only when it is neither null nor the empty
                // string.
                val described = model.description != null && model.description != ""
                if (described) {
                    holder.description2.visibility = View.VISIBLE
                    holder.description2.text = model.description
                } else {
                    // A recycled row drops the description of the item it showed before.
                    holder.description2.visibility = View.GONE
                }
                // Re-anchors the title to the description's top when a description exists;
                // without one, to its bottom as in the layout (a recycled row drops its old anchor).
                val constraintSet = ConstraintSet()
                constraintSet.clone(holder.layout)
                constraintSet.connect(R.id.podcastTitle, ConstraintSet.TOP,
                    R.id.textDescription2Podcast, if (described) ConstraintSet.TOP else ConstraintSet.BOTTOM, 0)
                constraintSet.applyTo(holder.layout)
                // Any progress above 98, such as 99, launches a background reset of the stored
                // progress for this link to 0. Values up to 98 are shown directly.
                if (model.progress > 98) {
                    GlobalScope.launch {
                        viewModel.setprogress(0, model.link)
                    }
                } else {
                    holder.progressBar.progress = model.progress
                }
                // Download state: 0 shows the idle cloud icon, 1 shows the finished check icon,
                // and any other value shows the indeterminate spinner with a 20 by 20 cancel icon.
                if(model.download == 0){
                    holder.downloadButton.setIdle()
                    holder.downloadButton.setIdleBgColor(Color.TRANSPARENT)
                    holder.downloadButton.setIdleIcon(ContextCompat.getDrawable(context, R.drawable.ic_cloud_download_black))
                }
                else if(model.download == 1){
                    holder.downloadButton.setFinish()
                    holder.downloadButton.setFinishBgColor(Color.TRANSPARENT)
                    holder.downloadButton.setFinishIcon(ContextCompat.getDrawable(context,R.drawable.ic_baseline_done_white_36))
                }
                else{
                    holder.downloadButton.setIndeterminate()
                    holder.downloadButton.setIndeterminateBgColor(Color.TRANSPARENT)
                    holder.downloadButton.setCancelIconWidth(20)
                    holder.downloadButton.setCancelIconHeight(20)
                }

                // The play listener receives the adapter, the tail list starting at this item and
                // the item itself. The download listener receives the holder, so it can change
                // this row's button.
                holder.playButton.setOnClickListener(PlayClickListener(this, contextu, model))
                holder.downloadButton.setOnClickListener(DownloadClickListener(this, holder, model))
                // Switches off any indeterminate mode the bar may have and shows the stored
                // progress, whatever the earlier branch did.
                holder.progressBar.isIndeterminate = false
                holder.progressBar.progress = model.progress
            } else if (holder is VHHeader) {
                // Makes the subscription controls visible again, because a previous empty-list
                // bind may have hidden them with GONE.
                holder.optionButton.visibility = View.VISIBLE
                holder.abonnementCheckbox.visibility = View.VISIBLE
                holder.abonnementButton.visibility = View.VISIBLE
                if(fragment is PodcastFragment){
                    // The header content loads on the main dispatcher. setHeader itself returns
                    // early when the header is already loaded and no refresh is pending.
                    GlobalScope.launch(Dispatchers.Main) { setHeader("video", holder) }
                    // Each header bind builds a new dialog from the custom_toast layout, and the
                    // header buttons are then pointed at that latest dialog.
                    val customLayout: View = fragment.activity!!.layoutInflater.inflate(R.layout.custom_toast, null)
                    val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(fragment.activity!!)
                    // Runs when the dialog is cancelled, either with the back key or through the
                    // close button. It sends 1 or 0 for the video alert flag to the view model,
                    // then redraws the header from both flags.
                    dialogBuilder.setOnCancelListener(DialogInterface.OnCancelListener {
                        if (sharedPreferences.getBoolean("abonneVideoAlert", false) == true){
                            viewModel.sendNotificationStatus("podcaststream-after",1)
                        }else{
                            viewModel.sendNotificationStatus("podcaststream-after",0)
                        }
                        // The header reads as subscribed when either the alert flag or the
                        // auto-download flag is on. With both off, the option button turns
                        // invisible but still takes up space.
                        if (sharedPreferences.getBoolean("abonneVideoAlert", false) == true || sharedPreferences.getBoolean("abonneVideoDownload", false) == true ) {
                            holder.optionButton.visibility = View.VISIBLE
                            holder.abonnementCheckbox.isChecked = true
                            holder.abonnementButton.text = "ABONNÉ"

                        }
                        else{
                            holder.optionButton.visibility = View.INVISIBLE
                            holder.abonnementCheckbox.isChecked = false
                            holder.abonnementButton.text = "S'ABONNER"
                        }
                    })
                    dialogBuilder.setView(customLayout)
                    val alertDialog: AlertDialog = dialogBuilder.create()
                    val cancelDialog: ImageButton = customLayout.findViewById(R.id.toast_close)
                    val alertsCheckBox: CheckBox = customLayout.findViewById(R.id.checkbox_alerts)
                    val downloadCheckBox:CheckBox = customLayout.findViewById(R.id.checkbox_download)

                    // Sets the same subscribed or unsubscribed look at bind time, so the header
                    // matches the stored flags before the dialog is ever opened.
                    if (sharedPreferences.getBoolean("abonneVideoAlert", false) == true || sharedPreferences.getBoolean("abonneVideoDownload", false) == true ) {
                        holder.optionButton.visibility = View.VISIBLE
                        holder.abonnementCheckbox.isChecked = true
                        holder.abonnementButton.text = "ABONNÉ"

                    }
                    else{
                        holder.optionButton.visibility = View.INVISIBLE
                        holder.abonnementCheckbox.isChecked = false
                        holder.abonnementButton.text = "S'ABONNER"
                    }

                    // The dialog's checkboxes start from the stored flags, both defaulting to
                    // false.
                    alertsCheckBox.isChecked =
                        sharedPreferences.getBoolean("abonneVideoAlert", false)

                    downloadCheckBox.isChecked =
                        sharedPreferences.getBoolean("abonneVideoDownload", false)


                    // Each click writes the checkbox state to preferences right away, with apply
                    // writing asynchronously. The header and the server status are updated only
                    // once the dialog is cancelled.
                    alertsCheckBox.setOnClickListener(View.OnClickListener {
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            "abonneVideoAlert",
                            alertsCheckBox.isChecked
                        )
                        editor.apply()
                    })
                    downloadCheckBox.setOnClickListener(View.OnClickListener {
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            "abonneVideoDownload",
                            downloadCheckBox.isChecked
                        )
                        editor.apply()
                    })

                    // The option button and the subscribe button open the same dialog instance.
                    holder.optionButton.setOnClickListener(ShowDialogOnClick(alertDialog))
                    cancelDialog.setOnClickListener(CancelDialogOnClick(alertDialog))
                    holder.abonnementButton.setOnClickListener(ShowDialogOnClick(alertDialog))

                }else{
                    // Audio header: the same flow as the video header, using the abonneAudioAlert
                    // and abonneAudioDownload keys and the audio status topic.
                    GlobalScope.launch(Dispatchers.Main) { setHeader("audio", holder) }
                    val customLayout: View = fragment.activity!!.layoutInflater.inflate(
                        R.layout.custom_toast,
                        null
                    )
                    val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(fragment.activity!!)
                    dialogBuilder.setView(customLayout)
                    // On cancel, reports the audio alert flag as 1 or 0 and redraws the header,
                    // counting either audio flag as a subscription.
                    dialogBuilder.setOnCancelListener(DialogInterface.OnCancelListener {
                        if (sharedPreferences.getBoolean("abonneAudioAlert", false) == true){
                            viewModel.sendNotificationStatus("podcaststream-paramount-stories",1)
                        }else{
                            viewModel.sendNotificationStatus("podcaststream-paramount-stories",0)
                        }
                        if (sharedPreferences.getBoolean("abonneAudioAlert", false) == true || sharedPreferences.getBoolean("abonneAudioDownload", false) == true ) {
                            holder.optionButton.visibility = View.VISIBLE
                            holder.abonnementCheckbox.isChecked = true
                            holder.abonnementButton.text = "ABONNÉ"

                        }
                        else{
                            holder.optionButton.visibility = View.INVISIBLE
                            holder.abonnementCheckbox.isChecked = false
                            holder.abonnementButton.text = "S'ABONNER"
                        }
                    })
                    val alertDialog: AlertDialog = dialogBuilder.create()
                    val cancelDialog: ImageButton = customLayout.findViewById(R.id.toast_close)
                    val alertsCheckBox: CheckBox = customLayout.findViewById(R.id.checkbox_alerts)
                    val downloadCheckBox:CheckBox = customLayout.findViewById(R.id.checkbox_download)

                    if (sharedPreferences.getBoolean("abonneAudioAlert", false) == true || sharedPreferences.getBoolean("abonneAudioDownload", false) == true ) {
                        holder.optionButton.visibility = View.VISIBLE
                        holder.abonnementCheckbox.isChecked = true
                        holder.abonnementButton.text = "ABONNÉ"

                    }
                    else{
                        holder.optionButton.visibility = View.INVISIBLE
                        holder.abonnementCheckbox.isChecked = false
                        holder.abonnementButton.text = "S'ABONNER"
                    }

                    alertsCheckBox.isChecked =
                        sharedPreferences.getBoolean("abonneAudioAlert", false)

                    downloadCheckBox.isChecked =
                        sharedPreferences.getBoolean("abonneAudioDownload", false)


                    alertsCheckBox.setOnClickListener(View.OnClickListener {
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            "abonneAudioAlert",
                            alertsCheckBox.isChecked
                        )
                        editor.apply()
                    })

                    downloadCheckBox.setOnClickListener(View.OnClickListener {
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            "abonneAudioDownload",
                            downloadCheckBox.isChecked
                        )
                        editor.apply()
                    })

                    holder.optionButton.setOnClickListener(ShowDialogOnClick(alertDialog))
                    cancelDialog.setOnClickListener(CancelDialogOnClick(alertDialog))
                    holder.abonnementButton.setOnClickListener(ShowDialogOnClick(alertDialog))
                }

            }

        } else {
            // Here medias is empty, so getItemCount returns 1 and the only row bound is the
            // header.
            if(medias.isEmpty()){
                // With no items, the subscription controls are removed from the layout with GONE
                // and the mode's title view is shown.
                if(holder is VHHeader){
                    holder.optionButton.visibility = View.GONE
                    holder.abonnementCheckbox.visibility = View.GONE
                    holder.abonnementButton.visibility = View.GONE
                    var audioTitleView: TextView
                    if(fragment is PodcastFragment){
                        audioTitleView = fragment.activity!!.findViewById(R.id.textTitle2Podcast)
                    }else{
                        audioTitleView = fragment.activity!!.findViewById(R.id.textTitle2Audio)
                    }
                    audioTitleView.visibility = View.VISIBLE
                }

            }
        }

    }

    /**
     * Holds one dialog and shows it on every click. A single instance can serve several buttons.
     */
    class ShowDialogOnClick(alertDialog: AlertDialog) : View.OnClickListener {
        private var alertDialog: AlertDialog? = null
        override fun onClick(p0: View?) {
            alertDialog?.show()
        }
        init {
            this.alertDialog = alertDialog
        }
    }

    // Cancelling triggers the dialog's cancel listener, which reports the subscription status
    class CancelDialogOnClick(alertDialog: AlertDialog) : View.OnClickListener {
        /**
         * Kept in a nullable field, so the click does nothing when no dialog is stored.
         */
        private var alertDialog: AlertDialog? = null
        override fun onClick(p0: View?) {
            alertDialog?.cancel()
        }
        init {
            this.alertDialog = alertDialog
        }
    }

    /**
     * Only position 0 is the header. All later positions are item rows.
     */
    private fun isPositionHeader(position: Int): Boolean = position == 0

    /**
     * One more than the item count, for the header. An empty list still yields a header-only list
     * of 1.
     */
    override fun getItemCount(): Int {
        return medias.size + 1
    }

    /**
     * Returns TYPE_HEADER for position 0 and TYPE_ITEM for every other position.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position))
            TYPE_HEADER
        else
            TYPE_ITEM
    }

    /**
     * Fetches the header content for typeHeader from the remote service and stores it in the local
     * database. Failures go to logError.
     */
    fun populateHeaderRoom(typeHeader: String) {
        val repository: VideoRepository = ViewModelFactories.createVideoRepository(context,fragment)
        var header  = Header("","","")
        // The success callback moves the database work onto the repository's I/O executor and
        // stores title, description and thumbnail through videoDao.insertHeader.
        SmvServices.getMediaContent(repository.smvService,typeHeader, { data: Data ->
            repository.ioExecutor.execute {
                header.title = data.title
                header.description = data.description
                header.thumbnail = data.thumbnail
                viewModel.getVideoRepository().videoDao.insertHeader(header)
                // A fresh empty Header replaces the one just inserted, so a later callback never
                // edits the object already passed to the DAO.
                header  = Header("","","")
            } }, logError)
    }

    /**
     * Holds the header row's description, image and the three subscription controls that
     * onBindViewHolder shows, hides and wires up.
     */
    inner class VHHeader internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionHeader: TextView = itemView.findViewById(R.id.podcastDescriptionHeader)
        var podcastImage: ImageView = itemView.findViewById(R.id.podcastHeaderImage)
        var abonnementCheckbox: CheckBox = itemView.findViewById((R.id.checkbox_abonnement))
        var abonnementButton: Button = itemView.findViewById((R.id.podcastAbonnement))
        var optionButton: ImageButton = itemView.findViewById((R.id.podcastOption))

    }
    /**
     * Fills the header description and image for "video", or for any other type with the audio
     * header, once per load cycle. Each cycle runs when loaded is not 1 or refresh is set, and
     * ends by setting loaded to 1 and clearing refresh.
     */
    suspend fun setHeader(type: String,holder: RecyclerView.ViewHolder){
        if(holder is VHHeader){
            if(type == "video"){
                // Already loaded with no refresh pending means nothing to do, so the header keeps
                // whatever it shows.
                if(loaded == 1 && !refresh){
                }
                else{
                    val typeFace = ResourcesCompat.getFont(context, R.font.smv_text_font_family)
                    holder.descriptionHeader.typeface = typeFace
                    // runBlocking keeps the calling thread waiting until both lookups finish. Here
                    // that thread is the main thread, since setHeader is launched on
                    // Dispatchers.Main. Repeated awaits on one Deferred return the same value
                    // without a second fetch.
                    runBlocking {
                        val maintext = GlobalScope.async { viewModel.getVideoHeader()?.description }
                        // A null or empty stored description falls back to the built-in text.
                        // Whichever text is used is shown in upper case.
                        if((maintext.await() == null || maintext.await() == "" )){
                            holder.descriptionHeader.text = "Avec UN FILM 1 AFTER, revisitez vos films cultes et confrontez votre avis à celui de notre équipe.".toUpperCase()
                        }
                        else{
                            holder.descriptionHeader.text = maintext.await()!!.toUpperCase()
                        }
                        // The header is read a second time, for its thumbnail. A null or empty
                        // value shows the bundled default image, and anything else is loaded by
                        // Glide.
                        val thumbnail = GlobalScope.async { viewModel.getVideoHeader()?.thumbnail }
                        if((thumbnail.await() == null || thumbnail.await() == "" )){
                            holder.podcastImage.setImageResource(R.drawable.default_after_image)
                        }
                        else{
                            Glide.with(context).load(thumbnail.await()).into(holder.podcastImage)
                        }
                    }
                    // Marks the header as loaded and consumes the refresh request, so later binds
                    // skip the fetch until setVideo sets refresh again.
                    loaded = 1
                    refresh = false
                }
            }else{
                // Audio header: the same gating and fallbacks as video, but the description lookup
                // starts before runBlocking and uses the audio default text and image.
                if(loaded == 1 && !refresh){
                }
                else{
                    val typeFace = ResourcesCompat.getFont(context, R.font.smv_text_font_family)
                    holder.descriptionHeader.typeface = typeFace
                    // The async starts at once on GlobalScope, and runBlocking below only waits
                    // for its result.
                    val maintext = GlobalScope.async { viewModel.getAudioHeader()?.description }
                    runBlocking {
                        if((maintext.await() == null || maintext.await() == "" )){
                            holder.descriptionHeader.text = "FABRIKAM STORIES, c’est toute l’histoire du studio FABRIKAM, les anecdotes, les histoires vraies, etc.".toUpperCase()
                        }
                        else{
                            holder.descriptionHeader.text = maintext.await()!!.toUpperCase()
                        }
                        val thumbnail = GlobalScope.async { viewModel.getAudioHeader()?.thumbnail }
                        if((thumbnail.await() == null || thumbnail.await() == "" )){
                            holder.podcastImage.setImageResource(R.drawable.default_stories_image)
                        }
                        else{
                            Glide.with(context).load(thumbnail.await()).into(holder.podcastImage)
                        }
                    }
                    loaded = 1
                    refresh = false
                }
            }
        }
    }

    /**
     * Item row views. The title and description stay private and are read through title2 and
     * description2, and layout is the ConstraintLayout whose constraints onBindViewHolder
     * rewrites.
     */
    inner class VHItem internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView = itemView.findViewById(R.id.podcastTitle)
        private var description: TextView = itemView.findViewById(R.id.podcastDescription)
        var downloadButton: DownloadButtonProgress = itemView.findViewById(R.id.podcastDownloadButton)
        var playButton: ImageButton = itemView.findViewById(R.id.podcastPlayButton)
        var progressBar: ProgressBar = itemView.findViewById(R.id.podcastProgressBar)
        val layout:androidx.constraintlayout.widget.ConstraintLayout = itemView.findViewById(R.id.fragmentPodcastMainItem)
        /**
         * Read-only accessors that expose the private title and description views to the adapter.
         */
        val title2: TextView get() = title
        val description2: TextView get() = description
    }

    companion object {
        private const val TYPE_HEADER = 0
        /**
         * Unlike TYPE_HEADER, this is a mutable var. Its value must stay distinct from 0 for
         * getItemViewType and onCreateViewHolder to tell rows from the header.
         */
        private var TYPE_ITEM = 1
        /**
         * Shared by all adapter instances. It starts as null and is set to false on every
         * onCreateViewHolder call.
         */
        var initialized: Boolean? = null
    }
}
