package com.ixbetro.interneturok.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixbetro.interneturok.core.R;
import com.flurry.android.FlurryAgent;

public class SplashActivity extends BaseActivity {

    /** Время задержки запуска приложения*/
    public static final int SPLASH_DELAY = 2000;

    private final Handler mHandler = new Handler();
    private final Runnable mHideSplashScreenCommand = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy of this command before opening the main screen.
            mHandler.removeCallbacks(this);
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    };

    private final Runnable mCloseAppCommand = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent(getString(R.string.event_app_start));
        setContentView(R.layout.ac_splash);
        // Only tablets continue. Other devices get a toast and close after the same delay.
        if(isTablet()) {
            mHandler.postDelayed(mHideSplashScreenCommand, SPLASH_DELAY);
        } else {
            Toast.makeText(getApplicationContext(), R.string.device_not_supported_yet, Toast.LENGTH_LONG).show();
            mHandler.postDelayed(mCloseAppCommand, SPLASH_DELAY);
        }
    }

    @Override
    protected void onPause() {
        // Both commands are removed so neither fires after the splash is left. onCreate is the
        // only place they are posted.
        mHandler.removeCallbacks(mHideSplashScreenCommand);
        mHandler.removeCallbacks(mCloseAppCommand);
        super.onPause();
    }
}
