/*
 * Shows the radio player: cover art, artist and title, a seek bar and a play/pause button, all
 * driven by the shared RadioController singleton. onCreateView initializes the controller,
 * registers this fragment as its listener, and either starts the PARAMOUNT station or draws the
 * track already playing. Later callbacks update the view and a status-bar notification with id 1.
 * The button posts that notification on play and cancels it on pause. cancelNotification uses the
 * static manager that showNotification stores, so it depends on a notification having been shown
 * first.
 */
package com.dalravan.paramount.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.deezer.sdk.model.Track;
import com.deezer.sdk.player.event.PlayerState;
import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.R;
import com.dalravan.paramount.radio.RadioController;
import com.dalravan.paramount.radio.RadioStation;
import com.dalravan.smv_lib.analytics.SmvAnalytics;

/**
 * Registers itself as RadioController's only listener, so the most recently created instance
 * receives all track, progress and error events, until its view is destroyed.
 */
public class RadioPlayerFragment extends Fragment implements RadioController.RadioListener {


    private ImageView coverImage;
    private ImageView playPauseButton;
    private TextView titleText;
    private SeekBar progressBar;
    private RadioController radioController;
    /**
     * Static, so it outlives each fragment instance; it is assigned only in showNotification.
     */
    private static NotificationManager notificationManager;


    /**
     * Renders two lines, the uppercase artist and then the uppercase title, with the title at 0.7
     * size in white. The artist appears only when the track has an album with a title; otherwise
     * the first line is empty. Example: artist Abc and title Song give "ABC\nSONG"; binNameLength
     * is 3, and the second span covers 3 to 3+4+1=8, which is the newline plus the title.
     */
    private void updateTrackInfo(Track track) {
        loadCover(track);
        String txt = "";

        if (track.getAlbum() != null && track.getAlbum().getTitle() != null) {
            txt = track.getArtist().getName().toUpperCase();
        } else {
            titleText.setText(txt = "");
        }

        if (track.getTitle() != null) {
            txt = txt.concat("\n" + track.getTitle().toUpperCase());
            titleText.setText(txt);
        }

        SpannableString prettyTitle = new SpannableString(txt);
        // The newline's index equals the first line's length, so an empty first line gives 0 and
        // the whole text gets the smaller white style.
        int binNameLength = txt.indexOf('\n');
        int binShortdescLength = track.getTitle().length();

        prettyTitle.setSpan(new RelativeSizeSpan(1f), 0, binNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prettyTitle.setSpan(new RelativeSizeSpan(0.7f), binNameLength, binNameLength + binShortdescLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prettyTitle.setSpan(new ForegroundColorSpan(Color.WHITE), binNameLength, binNameLength + binShortdescLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(prettyTitle);
    }

    private void cancelNotification() {
        // Id 1 is the id showNotification posts with.
        notificationManager.cancel(1);
    }

    /**
     * Matches the button icon to the player's actual state, since playback can change while this
     * fragment is not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        SmvAnalytics.Companion.getInstance().logScreenName("radio");

        if (radioController.player != null && radioController.player.getPlayerState() == PlayerState.PLAYING) {
            playPauseButton.setImageResource(R.drawable.ic_radio_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_radio_play);
        }
    }

    @Override
    public void onTrackChanged(Track track) {
        // The radio plays on while another section is shown: this fragment is then detached (and stops
        // listening once its view is destroyed), and the next RadioPlayerFragment draws
        // RadioController.currentTrack and re-posts its notification. RadioController logs the play event.
        if (!isAdded()) {
            return;
        }
        updateTrackInfo(track);
        showNotification(track);
        playPauseButton.setImageResource(R.drawable.ic_radio_pause);
    }

    @Override
    public void onProgress(long progress) {
        // The cast binds before the division, so the int milliseconds become whole seconds: 95000
        // gives 95.
        progressBar.setProgress((int) progress / 1000);
    }

    @Override
    public void onError() {
        // Called for both setup failures and playback errors reported by RadioController.
        Toast.makeText(getActivity(), getResources().getString(R.string.radio_unavailable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts or replaces notification 1 with artist and title. Tapping it opens MainActivity with
     * showAudioFrag set; CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking
     * a new one. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
     * the extras are current.
     */
    private void showNotification(Track track) {
        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
        notificationIntent.putExtra("showAudioFrag", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
        builder.setSmallIcon(2131623936);
        builder.setContentTitle("NOVA");
        builder.setContentText(track.getArtist().getName().toUpperCase() + ": " + track.getTitle());
        builder.setTicker("Vous écoutez la playlist NOVA...");
        builder.setContentIntent(pendingIntent);


        // Kept in the static field so cancelNotification can reach it later.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Requests the big variant of the album image by appending a size query. With no album or no
     * image URL, the previous cover stays in place.
     */
    private void loadCover(Track track) {
        String imageUrl = track.getAlbum() == null ? null : track.getAlbum().getImageUrl();
        if (imageUrl != null) {
            imageUrl = imageUrl.concat("?size=big");
            Glide.with(getActivity())
                    .load(imageUrl)
                    .into(coverImage);
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_radio_player, viewGroup, false);
        coverImage = view.findViewById(R.id.cover);
        playPauseButton = view.findViewById(R.id.play_pause_button);
        titleText = view.findViewById(R.id.title);
        progressBar = view.findViewById(R.id.seekBar);

        radioController = RadioController.getInstance();
        // The controller is a process-wide singleton and initialize builds the player only on its
        // first call, so later fragments reuse that player.
        radioController.initialize(getActivity());
        radioController.setListener(this);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PAUSED and STOPPED resume playback and PLAYING pauses. Any other state leaves
                // the button unchanged.
                if (radioController.player.getPlayerState() == PlayerState.PAUSED || radioController.player.getPlayerState() == PlayerState.STOPPED) {
                    radioController.player.play();
                    playPauseButton.setImageResource(R.drawable.ic_radio_pause);
                    if (RadioController.currentTrack != null) {
                        showNotification(RadioController.currentTrack);
                    }
                } else if (radioController.player.getPlayerState() == PlayerState.PLAYING) {
                    radioController.player.pause();
                    playPauseButton.setImageResource(R.drawable.ic_radio_play);
                    cancelNotification();
                }
            }
        });

        progressBar = view.findViewById(R.id.seekBar);

        // Starts the station only when nothing is playing; otherwise the current track is drawn at
        // once.
        if (radioController.player.getPlayerState() != PlayerState.PLAYING) {
            radioController.playStation(RadioStation.PARAMOUNT.channelId);
        } else {
            updateTrackInfo(RadioController.currentTrack);
        }

        // Draws again and posts the notification for any known track, so a fragment created
        // mid-playback shows it without waiting for the next track.
        Track track = RadioController.currentTrack;
        if (track != null) {
            updateTrackInfo(track);
            showNotification(RadioController.currentTrack);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller outlives this fragment: it must not call into a dead view.
        radioController.removeListener(this);
    }

}
