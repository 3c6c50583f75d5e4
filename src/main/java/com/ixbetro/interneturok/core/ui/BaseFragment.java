/*
 * Shared base for fragments: it defers loader setup until the fragment is resumed, and offers
 * helpers to open a lesson screen and to show a message dialog. onActivityCreated schedules a
 * runnable, which polls until the fragment is resumed and then calls initLoaders followed by
 * prepareViewAfterLoaderInit; onStop cancels any pending run.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixbetro.interneturok.core.Consts;

public class BaseFragment extends SherlockFragment {
    /**
     * One tag for every message dialog, so showing a new one first removes any still on screen.
     */
    private static final String MESSAGE_DIALOG_TAG = "downloadDialog";
    /**
     * Milliseconds before the first attempt to init loaders.
     */
    private static final int INIT_LOADER_DELAY = 250;
    private final Handler mHandler = new Handler();
    private final Runnable mInitLoaderCommand = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending posting of this runnable, so only the branch below decides
            // whether it runs again.
            mHandler.removeCallbacks(this);
            if (isResumed()) {
                initLoaders();
                prepareViewAfterLoaderInit();
            } else {
                // Not resumed yet: retry every 50 ms until resumed or until onStop removes the
                // callback.
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Called right after initLoaders, once the fragment is resumed.
     * Meant to be overridden by subclasses.
     */
    protected void prepareViewAfterLoaderInit() {

    }

    /**
     * Inits loaders and content resolvers listeners, if needed.
     *
     * When loaders are prepared, prepareViewAfterLoaderInit is called.
     */
    protected void initLoaders() {


    }

    /**
     * Destroys all created loaders
     *
     */
    protected void destroyLoaders() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Example: the first check runs at 250 ms; if the fragment is still not resumed, checks
        // follow at 300 ms, 350 ms and so on.
        mHandler.postDelayed(mInitLoaderCommand, INIT_LOADER_DELAY);
    }

    @Override
    public void onStop() {
        // Cancels pending polling, so a fragment stopped before it was resumed does not reach
        // initLoaders through this path.
        mHandler.removeCallbacks(mInitLoaderCommand);
        super.onStop();
    }


    protected void startLessonActivity(int lessonId, String title) {

        // No class name and no extra flags; adding 0 flags leaves the intent's flags unchanged.
        startLessonActivity(lessonId, title, null, 0);
    }

    protected void startLessonActivity(int lessonId, String title, String lessonClassName, int addFlags) {
        Intent i = new Intent(getActivity(), LessonActivity.class);
        i.addFlags(addFlags);
        i.putExtra(Consts.Extra.LESSON_ID_TAG, lessonId);
        i.putExtra(Consts.Extra.CLASS_NAME_TAG, lessonClassName);
        startActivity(i);
    }

    /**
     * Shows message with one button and no callbacks.
     */
    protected DialogFragment showMessageDialog(int requestCode, String message, String okText) {
        return showMessageDialog(requestCode, message, okText, null, null);
    }

    protected DialogFragment showMessageDialog(int requestCode, String message, String okText, String cancelText, Bundle args) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // An old dialog with the shared tag is removed in the same transaction that shows the new
        // one, so at most one is visible.
        Fragment prev = getFragmentManager().findFragmentByTag(MESSAGE_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back dismiss the dialog by popping it.
        ft.addToBackStack(null);

        DialogFragment newFragment = new MessageDialogFragment.Builder()
                .setMessage(message)
                .setPositiveText(okText)
                .setNeutralText(cancelText)
                .setArgs(args)
                .build();

        // The target fragment and requestCode let the dialog report back to this fragment, so
        // callers can tell apart several dialogs shown from one fragment.
        newFragment.setTargetFragment(this, requestCode);
        newFragment.show(ft, MESSAGE_DIALOG_TAG);
        return newFragment;
    }


}
