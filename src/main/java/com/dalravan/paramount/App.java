/*
 * Holds the process-wide Volley request queue, which is started in onCreate and stopped in
 * onTerminate, and hooks up a process lifecycle observer and an activity tracker. Activities reach
 * the queue by casting getApplication() to App.
 */
package com.dalravan.paramount;

import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dalravan.paramount.utils.MyLifeCycleObserver;
import com.dalravan.smv_lib.SmvManager;

public class App extends MultiDexApplication {
  private RequestQueue requestQueue;
  private MyLifeCycleObserver lifeCycleObserver = new MyLifeCycleObserver(this);


  /**
   * Null until onCreate has built the queue. The EPG screen adds its request through it and
   * cancels it through it.
   */
  public RequestQueue getRequestQueue() {
    return this.requestQueue;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Observe the process lifecycle
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this.lifeCycleObserver);

    MultiDex.install(getApplicationContext());
    requestQueue = Volley.newRequestQueue(getApplicationContext());
    requestQueue.start();
    registerActivityLifecycleCallbacks(new SmvManager.ActivityTracker());
  }

  @Override
  public void onTerminate() {
    super.onTerminate();

    requestQueue.stop();
  }


}
