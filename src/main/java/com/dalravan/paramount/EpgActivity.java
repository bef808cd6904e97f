/*
 * Shows a TV programme grid. onCreate sends one JSON request; its listener turns each entry of the
 * "paramount-channel" array into an EPGDay of ShowTV items, then populateTabs adds one action-bar
 * tab per day and attaches the pager adapter. Tabs and pages are kept in step both ways:
 * onTabSelected moves the pager, and the page-change listener selects the tab. The adapter sizes
 * its pages from the shared channels array. A network error replaces the content with a message
 * view, while a parse error only shows a toast.
 */
package com.dalravan.paramount;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalravan.paramount.fragment.EpgDayFragment;
import com.dalravan.paramount.model.EPGDay;
import com.dalravan.paramount.model.ShowTV;
import com.dalravan.paramount.utils.ErrorCodes;
import com.dalravan.smv_lib.UrlFactory;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.config.ConfigLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgActivity extends AppCompatActivity implements ActionBar.TabListener {
  private ViewPager viewPager;
  private String TAG = EpgActivity.class.getName();
  // Declare Variables
  private ArrayList<EPGDay> epgDays;
  private EpgPagerAdapter pagerAdapter;
  /**
   * Raw day array from the response, null until one arrives. The adapter uses its length, not the
   * size of epgDays, as the page count.
   */
  private JSONArray channels;

  /**
   * Called only from the response listener after every day has parsed, so tab i and page i both
   * map to index i of epgDays. The adapter is attached at the end, so the pager asks for fragments
   * only once the data exists.
   */
  public void populateTabs() {

    // Update tab
    for (int i = 0; i < epgDays.size(); i++) {
      String title = epgDays.get(i).getDate();
      // Add tabs, specifying the tab's text and TabListener
      ActionBar actionBar = getSupportActionBar();
      ActionBar.Tab tab = getSupportActionBar().newTab();
      tab.setText(title);
      tab.setTabListener(this);
      actionBar.addTab(tab);
    }

    viewPager.setAdapter(pagerAdapter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Tablets are held in landscape, either way round following the sensor, and phones are held in
    // portrait.
    if (ConfigLoader.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.activity_epg);

    this.epgDays = new ArrayList<>();

    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C9D1DC")));

    // Request the EPG data
    JsonObjectRequest request = new JsonObjectRequest(UrlFactory.getEpgUrl(), null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        Log.d(TAG, response.toString());

        try {
          // Extract the array
          channels = response.getJSONObject("data").getJSONArray("paramount-channel");
          // Each array element is one day: a "label" plus an "items" array of shows.
          for (int i = 0; i < channels.length(); i++) {

            JSONObject day = (JSONObject) channels.get(i);

            EPGDay currentDay = new EPGDay();

            // Day title
            currentDay.setDate(day.getString("label"));

            for (int j = 0; j < day.getJSONArray("items").length(); j++) {
              JSONObject show = (JSONObject) day.getJSONArray("items").get(j);

              ShowTV showTV = new ShowTV();

              showTV.setTitle(show.getString("title"));
              showTV.setSynoptic(show.getString("description"));
              showTV.setPicture(show.getString("picture"));
              showTV.setIsOnline(false);
              // The value is read as seconds and turned into milliseconds, so 1600000000 becomes
              // 1600000000000; the long literal keeps the multiply in 64 bits.
              showTV.setDiffusion_time(show.getLong("diffusion_time") * 1000L);

              currentDay.getShowsTV().add(showTV);
            }

            // Runs after all of the day's shows are in its list, so it sees the whole day.
            currentDay.updateCurrentShowTv();
            epgDays.add(currentDay);
          }

          // Reached only if every day parsed. Any missing key jumps to the catch, so no tabs are
          // added and the toast is shown instead.
          populateTabs();

        } catch (JSONException e) {
          // The code in brackets tells a parse failure apart from the network failure reported by
          // the error listener.
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet) + " (" + ErrorCodes.PARSE_ERROR + ")", Toast.LENGTH_LONG).show();
          e.printStackTrace();
        }


      }
    },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet) + " (" + ErrorCodes.NETWORK_ERROR + ")", Toast.LENGTH_LONG).show();

            TextView emptyTextView = new TextView(getApplicationContext());
            emptyTextView.setText(getString(R.string.no_epg));
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setTextSize(22);
            emptyTextView.setTypeface(null, Typeface.BOLD);
            emptyTextView.setTextColor(Color.WHITE);
            emptyTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Replaces the whole layout, so neither the pager nor the toolbar is shown after a
            // failed request.
            setContentView(emptyTextView);
          }
        }
    );

    // Making the request, tagged so that onDestroy can cancel it
    request.setTag(this);
    ((App) getApplication()).getRequestQueue().add(request);

    // 2: tab navigation mode
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setCustomView(R.layout.title_layout);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The title goes into a view inside the custom toolbar because the action bar's own title is
    // hidden just above.
    Toolbar actionBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
    TextView ibe = (TextView) actionBar.findViewById(R.id.toolbar_title);
    ibe.setText("GRILLE TV");

    // Fetch view pager from the layout
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    // Built now but attached only in populateTabs, once the data has arrived.
    pagerAdapter = new EpgPagerAdapter(getSupportFragmentManager());

    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the selected tab in step with swipes. onTabSelected() below does the reverse.
        getSupportActionBar().setSelectedNavigationItem(position);
      }
    });

    getWindow().getDecorView().setBackgroundColor(Color.parseColor("#253F58"));

    //Report page name for "Analytics"
    SmvAnalytics.Companion.getInstance().logScreenName("epg");
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // An answer still on its way must not build tabs and pages on this closed screen.
    ((App) getApplication()).getRequestQueue().cancelAll(this);
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
    // Tab positions equal page positions because both were made from the same index in
    // populateTabs.
    viewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

  }

  public class EpgPagerAdapter extends FragmentPagerAdapter {

    public EpgPagerAdapter(FragmentManager supportFragmentManager) {
      super(supportFragmentManager);
    }

    @Override
    public int getCount() {
      // With no response yet or an empty array, it still reports one page. For example, an empty
      // array gives 1 and three days give 3.
      return channels == null || channels.length() == 0 ? 1 : channels.length();
    }

    @Override
    public Fragment getItem(int position) {
      // An empty array yields a fragment built without a day; otherwise the position indexes
      // epgDays directly, which holds one entry per array element.
      if (channels.length() != 0)
        return new EpgDayFragment(epgDays.get(position));
      else
        return new EpgDayFragment();
    }
  }
}
