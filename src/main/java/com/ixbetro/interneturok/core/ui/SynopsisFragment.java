/*
 * Shows a lesson's synopsis in a WebView. The lesson id and breadcrumb path come from the hosting
 * activity's intent, and a loader from the lesson source returns the lesson row. Its synopsis HTML
 * is inserted into an asset template and displayed. The base class drives loader start and
 * teardown through initLoaders and destroyLoaders. Page scripts can call openIntent on the bridge
 * registered as InternetUrok, which opens a given path in WebViewActivity.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SynopsisFragment extends BaseLessonInformationFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    private int mLessonId;
    private String mPath;
    private SQLiteDAOFactory mDAOFactory;
    private WebView mContent;
    private TextView mErrorText;
    private TextView mBreadcrumbs;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an extra is missing, the lesson id is 0 and the path is null.
        mLessonId = getActivity().getIntent().getIntExtra(Consts.Extra.LESSON_ID_TAG, 0);
        mPath = getActivity().getIntent().getStringExtra(Consts.Extra.PATH_TAG);
        mDAOFactory = new SQLiteDAOFactory(getActivity().getContentResolver());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_synopsis, container, false);

        mContent = (WebView) view.findViewById(R.id.content);
        mContent.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this bridge under the name InternetUrok, which works only because
        // JavaScript is enabled on the line above.
        mContent.addJavascriptInterface(new JavaScriptInterface(getActivity()), "InternetUrok");

        mErrorText = (TextView) view.findViewById(R.id.error_text);
        mBreadcrumbs = (TextView) view.findViewById(R.id.breadcrumbs);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void initLoaders() {
        getLoaderManager().initLoader(R.id.single_lesson_info_loader, null, this);
    }

    @Override
    protected void destroyLoaders() {
        getLoaderManager().destroyLoader(R.id.single_lesson_info_loader);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) { }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return getLessonSource().getSynopsis(getActivity(), mLessonId);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // An empty cursor leaves the views unchanged. A row whose synopsis is empty or null shows
        // the error text in place of the WebView.
        if (data.moveToFirst()) {
            LessonInfo lessonInfo = mDAOFactory.getInstance(data, LessonInfo.class);
            String synopsis = lessonInfo.getSynopsis();
            if (!TextUtils.isEmpty(synopsis)) {
                // An analytics event carrying the lesson name is logged each time a non-empty
                // synopsis is shown.
                Map<String, String> params = new HashMap<String, String>();
                params.put(getString(R.string.event_arg_name), lessonInfo.getName());
                FlurryAgent.logEvent(getString(R.string.event_open_synopsis), params);

                mContent.setVisibility(View.VISIBLE);
                mErrorText.setVisibility(View.GONE);
                loadContent(synopsis);
                mBreadcrumbs.setText(mPath);
            } else {
                mContent.setVisibility(View.GONE);
                mErrorText.setVisibility(View.VISIBLE);
            }
        }
    }

    // подставляем конспект в шаблон synopsis.html из assets
    private void loadContent(final String synopsis) {
        // Reads the whole template into memory and replaces every {body} occurrence with the
        // synopsis HTML. The asset folder is the base URL, so relative references in the template
        // resolve to bundled assets. An IOException is rethrown unchecked.
        try {
            InputStream is = getResources().getAssets().open("synopsis.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String html = new String(buffer);
            html = html.replace("{body}", synopsis);

            mContent.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public class JavaScriptInterface {

        Context mContext;

        JavaScriptInterface(final Context c) {
            mContext = c;
        }

        /**
         * The src passed by page script becomes the PATH extra that WebViewActivity reads in its
         * onCreate.
         */
        @JavascriptInterface
        public void openIntent(final String src) {
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Consts.Extra.PATH_TAG, src);
            getActivity().startActivity(i);
        }

    }

}
