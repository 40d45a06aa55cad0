/*
 * Starts the Kiip bridge once in onCreate with the app key and secret read from string resources
 * and a Handler made on the thread that runs onCreate, then reports start, stop and destroy to it.
 */
package com.welbelia.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.welbelia.player.kiip.GSKiipSupport;

/**
 * The player's launcher activity: it starts the Kiip bridge and forwards its lifecycle to it.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GSKiipSupport.initialize(this, new Handler(), getString(R.string.kiip_app_key),
                getString(R.string.kiip_app_secret));
    }

    @Override
    protected void onStart() {
        super.onStart();
        GSKiipSupport.onStart(this);
    }

    @Override
    protected void onStop() {
        // Stop and destroy reach the bridge before the platform's own handling runs, while start
        // reaches it only after super.onStart has returned.
        GSKiipSupport.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        GSKiipSupport.onDestroy(this);
        super.onDestroy();
    }
}
