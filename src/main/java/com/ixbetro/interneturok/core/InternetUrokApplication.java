/*
 * Performs one-time process setup when the application starts. It starts Flurry analytics with the
 * key from resources and configures the Logger. In API test mode it installs a default
 * Authenticator that answers password challenges with the login and password from resources. It
 * then registers the request and response interceptors on the shared ApiHttpClient, which read and
 * write the http_cache table. Finally it initialises the global ImageLoader with in-memory and
 * on-disk caching.
 */
package com.ixbetro.interneturok.core;

import android.app.Application;

import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.api.ApiRequestInterceptor;
import com.ixbetro.interneturok.core.api.ApiResponseInterceptor;
import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.log.appender.LogCatAppender;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class InternetUrokApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Flurry logging follows BuildConfig.DEBUG, which is false here, so its log output stays
        // off.
        new FlurryAgent.Builder().withLogEnabled(BuildConfig.DEBUG).build(
                this, getString(R.string.flurry_key));

        // initialise Logger
        Logger.setLogTag("InternetUrok");
        Logger.registerAppender(new LogCatAppender());


        // Authenticator.setDefault is process-wide, so in test mode java.net connections that get
        // an authentication challenge all receive these credentials.
        if (getResources().getBoolean(R.bool.api__test_mode))
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(getString(R.string.api__server_login),
                            getString(R.string.api__server_password).toCharArray());
                }
            });

        // ETag / Last-Modified of the API answers are kept per URL in http_cache and sent back
        ApiHttpClient.getInstance().addInterceptor(new ApiRequestInterceptor(getContentResolver()));
        ApiHttpClient.getInstance().addInterceptor(new ApiResponseInterceptor(getContentResolver()));

        // These options make memory and disk caching the default for every image; init must run
        // before ImageLoader is used to display anything.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
.build();
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }
}
