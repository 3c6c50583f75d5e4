/*
 * The app's start under Robolectric (the host): runs the launcher activity as a user's device would,
 * with the lessons API stand-in running, and plays the user's steps given in -Dsteps. After the
 * start and after each step it prints the texts on the screen and writes a PNG of it under target/.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps="tap:Все уроки;..."]
 * Steps, separated by ";": tap:TEXT (a view showing TEXT, a list item or a dialog button),
 * long:TEXT (long press), menu:ID (options item by its id name, e.g. menu:search), type:TEXT (into
 * the screen's text field, then its search action), back, wait:MS.
 * -Dqualifiers sets the device (default a tablet in landscape: sw800dp-w1280dp-h800dp-land).
 */
package com.ixbetro.interneturok.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.ui.SplashActivity;
import com.ixbetro.interneturok.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final List<Activity> mStack = new ArrayList<Activity>();
    private int mShots;
    private CharSequence mLastToast;

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "sw800dp-w1280dp-h800dp-land"));
        ApiServer.ensureStarted();
        mStack.add(Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
        show("start");
        settle(SplashActivity.SPLASH_DELAY + 2000);
        show("after the splash");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty() && top() != null) {
                perform(step.trim());
                settle(1500);
                show(step.trim());
            }
        }
    }

    private Activity top() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).isFinishing()) {
                mStack.remove(i);
            } else {
                return mStack.get(i);
            }
        }
        return null;
    }

    /** Lets the app work for ms of its time, running what it starts on the way. */
    private void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    mStack.add(Host.launchNextStarted());
                } else {
                    // Another app's screen, e.g. the mail chooser: shown as the intent it gets.
                    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("== started outside the app: " + started.getAction() + " "
                            + (inner != null ? inner.getAction() + " " + inner.getDataString() + " " + inner.getExtras() : ""));
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            Host.runStartedServices();
        }
    }

    private void perform(String step) {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity activity = top();
        if (step.startsWith("tap:") || step.startsWith("long:")) {
            View view = find(visibleRoot(), arg, true);
            if (view == null) {
                view = find(visibleRoot(), arg, false);
            }
            if (view == null) {
                throw new AssertionError("nothing shows \"" + arg + "\"");
            }
            click(view, step.startsWith("long:"));
        } else if (step.startsWith("menu:")) {
            try {
                shadowOf(activity).clickMenuItem(R.id.class.getField(arg).getInt(null));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("no menu item " + arg);
            }
        } else if (step.startsWith("type:")) {
            EditText field = findEditText(activity.getWindow().getDecorView());
            if (field == null) {
                throw new AssertionError("no text field on the screen");
            }
            field.setText(arg);
            // The search action is sent whatever IME action the field declares, whereas on a
            // device the keyboard's action key sends the field's own action.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else if (step.equals("back")) {
            // onBackPressed is called on the activity directly, so a showing dialog does not get
            // the back press first, as it would on a device where the key goes to the focused
            // dialog window.
            activity.onBackPressed();
        } else if (!step.startsWith("wait:")) {
            throw new AssertionError("unknown step " + step);
        }
        if (step.startsWith("wait:")) {
            try {
                settle(Long.parseLong(arg));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View visibleRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static void click(View view, boolean longPress) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (!longPress && parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                // The item is clicked through performItemClick, not a touch sequence, so the
                // list's and the item's touch handling, such as pressed state or intercepted
                // touches, is skipped, unlike a real tap.
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                // As on a device: a long press that is not consumed ends in a click.
                if (!longPress || !v.performLongClick()) {
                    v.performClick();
                }
                return;
            }
        }
        throw new AssertionError("cannot press " + view);
    }

    /** A view showing exactly the text, or else one whose text contains it. */
    private static View find(View view, String text, boolean exact) {
        if (!view.isShown()) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String page = web.getLastLoadedUrl();
            if (page == null && web.getLastLoadDataWithBaseURL() != null) {
                // a page made in the app: its text, without the tags and scripts
                page = web.getLastLoadDataWithBaseURL().data.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ")
                        .replaceAll("\\s+", " ");
            }
            out.append("  | page ").append(page).append('\n');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  | ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Ends the views' animations, whose clock a device's frames move and Robolectric's never does. */
    private static void finishAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void show(String step) throws Exception {
        Activity activity = top();
        if (activity == null) {
            System.out.println("== " + step + ": the app has closed");
            return;
        }
        View root = visibleRoot();
        StringBuilder out = new StringBuilder();
        collect(root, out);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) {
            out.append("  toast: ").append(toast).append('\n');
            mLastToast = toast;
        }
        View decor = activity.getWindow().getDecorView();
        finishAnimations(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + (mShots++) + ".png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName() + " (" + png + ")\n" + out);
    }
}
