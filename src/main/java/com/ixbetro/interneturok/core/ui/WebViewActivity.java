/*
 * Displays the bundled webview.html page with zoom enabled and supplies it a path from the intent
 * on request. The page calls loadImage on the InternetUrok bridge, which in turn calls the page's
 * own loadImage function with that path.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    private String mPath;
    private WebView mView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The path extra is read once here and used only when the page calls loadImage.
        mPath = getIntent().getStringExtra(Consts.Extra.PATH_TAG);

        mView = (WebView) findViewById(R.id.view);
        mView.getSettings().setJavaScriptEnabled(true);
        mView.getSettings().setDisplayZoomControls(true);
        mView.getSettings().setBuiltInZoomControls(true);
        mView.getSettings().setSupportZoom(true);
        mView.getSettings().setUseWideViewPort(false);
        mView.addJavascriptInterface(new JavaScriptInterface(this), "InternetUrok");
        // The path is not part of this URL, so the page receives it only by asking through the
        // bridge once its script runs.
        mView.loadUrl("file:///android_asset/webview.html");
    }

    public class JavaScriptInterface {

        Context mContext;

        JavaScriptInterface(final Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void loadImage() {
            // The bridge calls this off the UI thread, where the WebView may not be used.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // путь экранируется как строковый литерал JS
                    mView.loadUrl("javascript:loadImage(" + JSONObject.quote(mPath) + ");");
                }
            });
        }

    }

}
