/*
 * Sets up the main screen: a horizontal section menu, a main and a second fragment container, and
 * the audio bottom bar. onCreate loads the settings and starts the library, and the launch intent
 * is routed only from the library's onInitialized callback; onNewIntent routes later intents only
 * once the static smvManager is set. displayView maps a section to one or two fragments, or to
 * another activity, and showFragments swaps them in after clearing the back stack. The playback
 * service is bound from onStart, and its connection marks the bound state in MediaViewModel and
 * shows the bottom bar; the "play" local broadcast shows the bar again after hideBottomSheet hid
 * it.
 */
package com.dalravan.paramount;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.AudioDetailFragment;
import com.dalravan.paramount.fragment.AudioListFragment;
import com.dalravan.paramount.fragment.HorizontalVideoFragment;
import com.dalravan.paramount.fragment.InfoWebFragment;
import com.dalravan.paramount.fragment.PaywallFragment;
import com.dalravan.paramount.fragment.PlaylistFragment;
import com.dalravan.paramount.fragment.PodcastFragment;
import com.dalravan.paramount.fragment.RadioPlayerFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.fragment.WebStoryFragment;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.paramount.viewModel.MediaViewModel;
import com.dalravan.smv_lib.SmvCallback;
import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.config.ConfigLoader;

import java.util.HashMap;

/**
 * The launcher: initialises SmvManager from the app's settings, shows the menu, the section container
 * and the bottom bar of the audio player.
 */
public class MainActivity extends AppCompatActivity implements MenuAdapter.OnMenuSectionListener {

  /**
   * Public and static, so any class can read it; null until initialize returns or calls
   * onInitialized, and onNewIntent relies on that null to hold back routing until the library is
   * ready.
   */
  public static SmvManager smvManager;

  /**
   * Set only by onServiceConnected and kept after a disconnect; null until the first bind
   * completes, so callers of getExoPlayerService can get null.
   */
  private ExoPlayerService exoPlayerService;
  /**
   * The library settings read in onCreate and passed to initialize.
   */
  private HashMap<ConfigKey, Object> config;

  /**
   * Exposed by getConnection so the binding made in onStart can be released with this same object.
   */
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder must be the service's VideoServiceBinder; any other binder type throws
      // ClassCastException here.
      exoPlayerService = ((ExoPlayerService.VideoServiceBinder) service).getService();
      // The bound flag lives in MediaViewModel's companion, so other code reads it there rather
      // than from this activity.
      MediaViewModel.Companion.setServiceBound(true);
      // The bar is shown on every connection, including the rebind that each onStart makes.
      findViewById(R.id.activity_main_bottom_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared: exoPlayerService keeps the old reference and the bottom bar
      // keeps its visibility.
      MediaViewModel.Companion.setServiceBound(false);
    }
  };

  /** The service announces audio playback: the bottom bar shows again (a video hides it; the connection stays bound). */
  private final BroadcastReceiver audioPlaying = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      findViewById(R.id.activity_main_bottom_bar).setVisibility(View.VISIBLE);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // The menu scrolls horizontally, and MenuAdapter reports taps through onSectionClick because
    // this activity is its listener.
    RecyclerView menu = findViewById(R.id.activity_main_menu);
    menu.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    menu.setAdapter(new MenuAdapter(this));
    // Registered here and unregistered in onDestroy, so "play" broadcasts show the bar for the
    // whole life of the activity, even while it is stopped.
    LocalBroadcastManager.getInstance(this).registerReceiver(audioPlaying, new IntentFilter("play"));

    // readSettings throws IllegalStateException when the file is missing or not JSON, so a bad
    // settings file stops onCreate here.
    config = ConfigLoader.loadConfig(this);
    // The preferences name matches the one ConfigLoader.load uses for the udid, so both read and
    // write the same store.
    smvManager = SmvManager.initialize(getApplicationContext(), ((App) getApplication()).getRequestQueue(),
        getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE), config, new SmvCallback() {
          @Override
          public void onInitialized(SmvManager instance) {
            smvManager = instance;
            // getIntent is read at callback time, so an intent that onNewIntent stored before
            // initialisation finished is the one routed.
            handleIntent(getIntent());
          }

          @Override
          public void onFailure(Error error) {
            // On failure no section is shown; the dialog only reports the error's message.
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(error.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
          }
        });
  }

  /** Binds the playback service on every start: a video tap stops and unbinds it before the player opens. */
  @Override
  protected void onStart() {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if it is not running, so a connection, and with it the
    // bottom bar, follows each start.
    bindService(new Intent(this, ExoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(audioPlaying);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current, so if the library finishes initialising later,
    // onInitialized routes this newer intent rather than the launch one.
    setIntent(intent);
    if (smvManager != null) {
      handleIntent(intent);
    }
  }

  /** The radio notification opens RADIOS, a push notification shows its message; else VIDEOS. */
  private void handleIntent(Intent intent) {
    // The dialog does not stop routing: a notification intent with showAudioFrag true shows its
    // message and also switches to RADIOS.
    if ("notification".equals(intent.getAction())) {
      SmvAnalytics.Companion.getInstance().logOpenByNotification();
      new AlertDialog.Builder(this)
          .setTitle(R.string.app_name)
          .setMessage(intent.getStringExtra("message"))
          .setPositiveButton(android.R.string.ok, null)
          .show();
    }
    // showAudioFrag defaults to false, so any intent without it, including the launcher's, opens
    // VIDEOS.
    displayView(intent.getBooleanExtra("showAudioFrag", false) ? MenuAdapter.MenuSection.RADIOS : MenuAdapter.MenuSection.VIDEOS);
  }

  public ExoPlayerService getExoPlayerService() {
    return exoPlayerService;
  }

  public ServiceConnection getConnection() {
    return connection;
  }

  public void displayView(MenuAdapter.MenuSection section) {
    // Tablet means a large or extra-large screen; it picks between the phone and tablet fragments
    // of VIDEOS and PODCASTS.
    boolean tablet = ConfigLoader.isTablet(this);
    Fragment fragment = null;
    Fragment second = null;
    // LIVE and EPG return before showFragments, so the fragments on screen stay in place while the
    // other screen opens.
    switch (section) {
      case VIDEOS:
        fragment = tablet ? new HorizontalVideoFragment() : new VideoListFragment();
        break;
      case LIVE:
        launchLiveStream();
        return;
      case EPG:
        startActivity(new Intent(this, EpgActivity.class));
        return;
      case PARAMOUNT_STORY:
        fragment = new WebStoryFragment();
        break;
      case PODCASTS:
        fragment = tablet ? new PlaylistFragment() : new PodcastFragment();
        // Only PODCASTS fills the second container: a phone gets PodcastFragment with
        // AudioListFragment, a tablet PlaylistFragment with AudioDetailFragment.
        second = tablet ? new AudioDetailFragment() : new AudioListFragment();
        break;
      case RADIOS:
        fragment = new RadioPlayerFragment();
        break;
      case INFOS:
        fragment = new InfoWebFragment();
        break;
    }
    showFragments(fragment, second);
  }

  private void showFragments(Fragment fragment, Fragment second) {
    // Popping the whole back stack first drops a paywall left on it, so each section starts from
    // an empty stack.
    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    findViewById(R.id.activity_main_second_container).setVisibility(second == null ? View.GONE : View.VISIBLE);
    if (second == null) {
      // A section without a second list removes the previous one; leaving PODCASTS for RADIOS
      // drops the audio list instead of leaving it in the hidden container.
      Fragment old = getSupportFragmentManager().findFragmentById(R.id.activity_main_second_container);
      if (old != null) {
        getSupportFragmentManager().beginTransaction().remove(old).commitAllowingStateLoss();
      }
    } else {
      // commitAllowingStateLoss lets the switch run even after the state has been saved, as can
      // happen from the consent callback; such a change may be lost on restore.
      getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_second_container, second).commitAllowingStateLoss();
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, fragment);
    if (fragment instanceof PaywallFragment) {
      // back (and the paywall's OK) returns to the section it was opened from
      transaction.addToBackStack(null);
    }
    transaction.commitAllowingStateLoss();
  }

  /** The live stream plays only when the backend grants the consent; otherwise the paywall shows. */
  public void launchLiveStream() {
    // The settings file is read again on each call to get the consent key, and checkConsent
    // answers through exactly one of the two callbacks below.
    smvManager.checkConsent(ConfigLoader.getSetting(this, "live_consent_key"), new SmvCallback.ConsentCallback() {
      @Override
      public void onDenied() {
        // The paywall replaces the main fragment and, being a PaywallFragment, is put on the back
        // stack by showFragments.
        showFragments(new PaywallFragment(), null);
      }

      @Override
      public void onGranted() {
        Intent intent = new Intent(MainActivity.this, ExoPlayerActivtiy.class);
        // isLive and the stream URI from the settings make the player activity play the live
        // stream; a missing live_stream_uri gives null, which Uri.parse rejects with
        // NullPointerException.
        intent.putExtra("isLive", true);
        intent.setData(Uri.parse(ConfigLoader.getSetting(MainActivity.this, "live_stream_uri")));
        startActivity(intent);
      }
    });
  }

  public void hideBottomSheet() {
    // Only hides the bar; the "play" broadcast or the next service connection shows it again.
    findViewById(R.id.activity_main_bottom_bar).setVisibility(View.GONE);
  }

  @Override
  public void onSectionClick(MenuAdapter.MenuSection section) {
    // Menu taps take the same path as routed intents.
    displayView(section);
  }
}
