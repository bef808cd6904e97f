/*
 * Plays an optional playlist of ad clips full screen, then the main video taken from the "vod_url"
 * extra or from the intent data. onStart begins the chain with playNext, and each completion or
 * error calls playNext again. playNext takes the next playlist entry or, when none is left, the
 * main video. Once the main video starts, videoUri is cleared, so the next completion finishes the
 * activity. A touch during an ad pauses it and opens the click-through address, and a loading
 * dialog stays up until the first clip is prepared.
 */
package com.dalravan.paramount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoPlayerActivity extends Activity implements
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
    , MediaPlayer.OnErrorListener {

  // Initialize
  private ProgressDialog progressDialog=null;
  private VideoView videoView=null;
  private ProgressBar progressBar=null;
  /**
   * Null when no "playlist" extra was sent; the main video then plays at once.
   */
  private Iterator<String> playlistIterator=null;
  /**
   * Set in onCreate and cleared once the main video starts, which turns the next playVideoUri call
   * into finish().
   */
  private Uri videoUri=null;
  private boolean autoPlay=true;
  /**
   * True only while an ad clip plays, the only time a touch opens the ad page.
   */
  private boolean inAdPlayback = false;
  /**
   * Makes onStart begin the chain just once per instance.
   */
  private boolean started = false;

  /**
   * Shows the missing-video message and closes the screen when no main address is known; otherwise
   * it does nothing.
   */
  private void checkVideoUri() {
    if(videoUri==null) {
      Toast.makeText(this, R.string.video_not_exists, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private void playVideoUri() {
    if(videoUri!=null){
      videoView.setVideoURI(videoUri);

      videoView.start();

      progressBar.setVisibility(View.GONE);
      videoView.setVisibility(View.VISIBLE);

      // The video is played
      videoUri = null;
      autoPlay=true;
    }else{
      finish();
    }
  }

  /**
   * Shows the progress bar, then either plays the next ad clip or resumes the view and hands over
   * to playVideoUri. Any exception thrown on the way is ignored.
   */
  private void playNext(){
    try {

        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);

      if(playlistIterator!=null){
        if(playlistIterator.hasNext()){
          inAdPlayback = true;
          // Each entry is consumed once, so after the last ad hasNext is false and the main video
          // follows.
          final Uri uri=Uri.parse(playlistIterator.next());

          videoView.setVideoURI(uri);

          progressBar.setVisibility(View.GONE);
          videoView.setVisibility(View.VISIBLE);

          videoView.start();
        }else{
          // Start the player
          videoView.resume();
          inAdPlayback = false;
          playVideoUri();
        }
      }else{
        playVideoUri();
      }
    }catch (Exception ignored){}
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    playNext();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    try{

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }catch (Exception ignored) {
    }

    try{
      setContentView(R.layout.activity_videoplayer);

      progressBar=(ProgressBar)findViewById(R.id.progress_bar);
      try{
        progressDialog=ProgressDialog.show(this, "", "Chargement ...", true, true, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
      } catch (Exception ignored) {
      }

      // Initialize
      videoView=(VideoView)findViewById(R.id.videoview);
      videoView.setOnCompletionListener(this);
      videoView.setOnErrorListener(this);
      videoView.setOnPreparedListener(this);

      // Checking Uri link by the URI posted
      try {
        // With no extra, getStringExtra gives null and Uri.parse throws. The catch then leaves
        // videoUri null, and the intent data is tried next.
        videoUri=Uri.parse(getIntent().getStringExtra("vod_url"));
      }catch (Exception ex){
        ex.printStackTrace();
      }

      // Checking Uri  By data posted
      if(videoUri==null){
        videoUri=getIntent().getData();
      }

      // If * not exist show message
      if(videoUri==null){
        checkVideoUri();
      }
      final ArrayList<String> playlist = getIntent().getStringArrayListExtra("playlist");
      if(playlist!=null){
        playlistIterator=playlist.iterator();
      }

    } catch (Exception ignored) {
    }
  }

  @Override
  public void onDestroy(){
    // Close the dialog when no video was prepared
    if(progressDialog!=null) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Checks for a main address first, then moves the chain on, so a failing ad clip is skipped.
    // Returning true marks the error handled, so onCompletion is not also called.
    checkVideoUri();
    playNext();
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Building the Controller for video
    if (autoPlay) {
      // autoPlay starts true and is set true again when the main video starts, so each prepared
      // clip gets a new controller shown for 2000 ms.
      try{
        final MediaController mediaController=new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);
        mediaController.show(2000);
      } catch (Exception ignored) {}
    }

    // Close the dialog
    if(progressDialog!=null) {
      // Only the first prepared clip dismisses the dialog. The field is set to null so that
      // onDestroy skips it.
      progressDialog.dismiss();
      progressDialog=null;
    }
  }

  @Override
  public void onStart(){
    super.onStart();

    // Play prerolls on the first start; a later start (back from the ad's page or from another
    // app) goes on with the current video
    if (!started) {
      started = true;
      playNext();
    } else {
      // Restarts the paused view after the user comes back from the ad's page or from another app.
      videoView.start();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Opens only the first click-through address. inAdPlayback is cleared, so further touches
    // during the same clip do nothing.
    if (inAdPlayback) {
      videoView.pause();
      // Open the ad's click-through url
      ArrayList<String> urls = getIntent().getStringArrayListExtra("url_ad_click");
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(0))));
      inAdPlayback = false;
    }
    return super.onTouchEvent(event);
  }
}
