package com.dalravan.paramount;

import androidx.lifecycle.s;

import b.h.b_2;

import com.android.volley.j;
import com.android.volley.o.o;
import com.dalravan.paramount.utils.MyLifeCycleObserver;
import com.dalravan.smv_lib.SmvManager;

public class App extends b_2 {
  private j requestQueue;
  private MyLifeCycleObserver lifeCycleObserver = new MyLifeCycleObserver(this);


  public j getRequestQueue() {
    return this.requestQueue;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Observe the process lifecycle
    s.j().a().a(this.lifeCycleObserver);

    b.h.a_2.d(getApplicationContext());
    // The queue is created and started once per process, and activities reach it through
    // getRequestQueue().
    requestQueue = o.a(getApplicationContext());
    requestQueue.c();
    registerActivityLifecycleCallbacks(new SmvManager.ActivityTracker());
  }

  @Override
  public void onTerminate() {
    super.onTerminate();

    // Stops the queue started in onCreate.
    requestQueue.d();
  }


}
