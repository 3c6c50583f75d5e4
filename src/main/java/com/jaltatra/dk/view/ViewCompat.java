/*
 * Chooses one implementation of the View background and alpha calls when the class loads, based on
 * the Android version flags, and routes both static methods through it. The implementations form a
 * chain. The Jelly Bean one overrides only setBackground and inherits setAlpha from the Honeycomb
 * one. The Honeycomb one inherits setBackground from the base one, so Honeycomb devices get the
 * native setAlpha but the older setBackgroundDrawable.
 */
package com.jaltatra.dk.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.jaltatra.dk.utils.Android;

/**
 * Helper class for {@link android.view.View} that provides compatibility with old android versions.
 *
 */
public final class ViewCompat {
    /**
     * Set once in the static initializer and not changed afterwards.
     */
    private static ViewVersion sViewVersionImpl;

    private ViewCompat() {

    }

    static {
        if (Android.JELLY_BEAN_OR_HIGHER)
            sViewVersionImpl = new JellyBeanViewVersion();
        else if (Android.HONEYCOMB_OR_HIGHER)
            sViewVersionImpl = new HoneycombViewVersion();
        else
            sViewVersionImpl = new BaseViewVersion();
    }

    /**
     * Compatibility version for {@link android.view.View#setBackground(android.graphics.drawable.Drawable)}
     */
    public static void setBackground(View view, Drawable background) {
        sViewVersionImpl.setBackground(view, background);
    }

    /**
     * Compatibility version for {@link View#setAlpha(float)}
     */
    public static void setAlpha(View view, float alpha) {
        sViewVersionImpl.setAlpha(view, alpha);
    }

    private interface ViewVersion {
        void setBackground(View view, Drawable background);

        void setAlpha(View view, float alpha);
    }

    private static class JellyBeanViewVersion extends HoneycombViewVersion {
        @Override
        public void setBackground(View view, Drawable background) {
            view.setBackground(background);
        }
    }

    private static class HoneycombViewVersion extends BaseViewVersion {
        @Override
        public void setAlpha(View view, float alpha) {
            view.setAlpha(alpha);
        }
    }

    private static class BaseViewVersion implements ViewVersion {
        @Override
        public void setBackground(View view, Drawable background) {
            view.setBackgroundDrawable(background);
        }

        @Override
        public void setAlpha(View view, float alpha) {
            // zero-length animation that keeps its end state emulates setAlpha on old versions
            Animation anim = new AlphaAnimation(1, alpha);
            // With zero duration the animation jumps straight from alpha 1 to the requested value,
            // so 0.5 shows the view half transparent at once.
            anim.setDuration(0);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }

}
