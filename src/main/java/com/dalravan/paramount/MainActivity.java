package com.dalravan.paramount;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.smv_lib.SmvManager;

// SKELETON (being written): members that the app's other classes use.
public class MainActivity extends AppCompatActivity implements MenuAdapter.OnMenuSectionListener {

    public static SmvManager smvManager;

    private ExoPlayerService exoPlayerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ExoPlayerService getExoPlayerService() {
        return exoPlayerService;
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public void displayView(MenuAdapter.MenuSection section) {
    }

    public void launchLiveStream() {
    }

    public void hideBottomSheet() {
    }

    @Override
    public void onSectionClick(MenuAdapter.MenuSection section) {
        displayView(section);
    }
}
