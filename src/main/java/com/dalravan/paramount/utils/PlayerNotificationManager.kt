/*
 * Builds, shows and removes the foreground media notification for an ExoPlayerService. startNotify
 * reads the service's current media for the title and icon, picks a play or pause button from the
 * playback flag, adds a stop button and attaches the service's media session. It then calls
 * startForeground with a fixed id; on Android O and later it first registers a low-importance
 * channel whose id is that same number as text. Each button is a PendingIntent that sends an
 * action string back to the service. cancelNotify ends the foreground state.
 */
package com.dalravan.paramount.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.dalravan.paramount.MainActivity
import com.dalravan.paramount.R
import com.dalravan.paramount.services.ExoPlayerService

class PlayerNotificationManager(private val service: ExoPlayerService) {

    /**
     * Upper-cased title of the current media, refreshed on every startNotify.
     */
    private var audioName = ""
    /**
     * Copied from description only when that is non-null, so setting description to null later
     * keeps the previous text.
     */
    private var audioDescription: String? = null
    var description: String? = null

    private val resources: android.content.res.Resources = service.resources

    companion object {
        /**
         * Used as the notification id and, in its string form, as the channel id.
         */
        private val notificationId: Int  = 555
        private val playRequestCode: Int = 1
        private val pauseRequestCode: Int = 2
        private val stopRequestCode: Int = 3
    }



    /**
     * Builds an Intent aimed at ExoPlayerService carrying the given action, so a tap delivers that
     * action to the service as a start command.
     */
    fun createAction(action: String, requestCode: Int): PendingIntent {
        val actionIntent = Intent(service, ExoPlayerService::class.java)
        actionIntent.action = action
        return PendingIntent.getService(service, requestCode, actionIntent, 0)
    }

    fun startNotify(playbackStatus: Boolean) {
        // The !! throws if the current media has no title.
        audioName = service.getCurrentMedia().title!!.toUpperCase()

        description?.let {
            audioDescription = it
        }

        var notificationAction = R.drawable.exo_notification_play
        var play_pauseAction: PendingIntent? = null

        // Media whose type is exactly "video" gets the video2 icon; any other type gets the music
        // icon.
        val iconId = if (service.getCurrentMedia().type == "video") R.drawable.video2 else R.drawable.music
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("$notificationId", "My Background Service")
        }


        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus) {
            // While playing, the button shows the pause icon and sends the pause action; when
            // stopped, it shows play and sends the play action.
            notificationAction = R.drawable.exo_notification_pause
            play_pauseAction = createAction(
                ExoPlayerService.getActionPause(),
                pauseRequestCode
            )
        } else {
            notificationAction = R.drawable.exo_notification_play
            play_pauseAction = createAction(
                ExoPlayerService.getActionPlay(),
                playRequestCode
            )
        }

        val stopAction = createAction(
            ExoPlayerService.getActionStop(),
            stopRequestCode
        )

        val intent = Intent(service, MainActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Tapping the notification body opens MainActivity as a launcher start.
        val pendingIntent = PendingIntent.getActivity(service, 0, intent, 0)


        //show notification with the correct icons and info
        //the mediaSession is needed here
        val notificationBuilder = NotificationManagerCompat.from(service)
        // Removes any notification already posted under this id before the new one is built.
        notificationBuilder.cancel(notificationId)
        // The later setLargeIcon call with iconId replaces the app icon set earlier. Compact view
        // shows the actions at indices 0 and 1, the play/pause and stop buttons, and the
        // media-style cancel button reuses the stop intent.
        val notification = NotificationCompat.Builder(service, notificationId.toString())
            .setSmallIcon(R.drawable.paramount_notify)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
            .setContentTitle(audioName)
            .setContentText(audioDescription)
            .setContentIntent(pendingIntent)
            .addAction(notificationAction, "pause", play_pauseAction)
            .addAction(R.drawable.exo_notification_stop, "stop", stopAction)
            .setStyle(  MediaStyle()
                .setMediaSession(service.getMediaSession().sessionToken)
                .setShowActionsInCompactView(0, 1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopAction)
            )
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources, iconId
                )
            )
            .build()

        // Posts the notification and keeps the service in the foreground under the same id.
        service.startForeground(
            notificationId, notification

        )

    }

    /**
     * Runs on every startNotify; creating a channel with an id that already exists does not add a
     * second channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(NOTIFICATION_CHANNEL_ID: String, NOTIFICATION_CHANNEL_NAME: String) {
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        val notificationService = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationService.createNotificationChannel(notificationChannel)
    }

    fun cancelNotify() {
        // Passing true also removes the notification.
        service.stopForeground(true)
    }

}
