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
    /** The command chosen in onCreate until it runs; onResume posts it. */
    private Runnable mPendingCommand;
    private final Runnable mHideSplashScreenCommand = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy of this command before opening the main screen.
            mHandler.removeCallbacks(this);
            mPendingCommand = null;
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    };

    private final Runnable mCloseAppCommand = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            mPendingCommand = null;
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
            mPendingCommand = mHideSplashScreenCommand;
        } else {
            Toast.makeText(getApplicationContext(), R.string.device_not_supported_yet, Toast.LENGTH_LONG).show();
            mPendingCommand = mCloseAppCommand;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delay starts again after each pause until the command has run.
        if (mPendingCommand != null) {
            mHandler.postDelayed(mPendingCommand, SPLASH_DELAY);
        }
    }

    @Override
    protected void onPause() {
        // Both commands are removed so neither fires after the splash is left. onResume posts the
        // one still pending again.
        mHandler.removeCallbacks(mHideSplashScreenCommand);
        mHandler.removeCallbacks(mCloseAppCommand);
        super.onPause();
    }
}
