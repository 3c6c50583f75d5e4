package com.jaltatra.dk.utils;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;

/**
 * Defines a list of available features from the SDK which depend on the
 * platform where your app runs. In order to start using a new API or feature
 * which is not available on old versions of Android, you can simply refer to a
 * {@code boolean} here instead of checking the {@code Build.VERSION} constants
 * leading to so many checks in your code and helping you to avoid using the
 * wrong values.
 */
public final class Android {

    /**
     * Holds only static members.
     */
    private Android() {
    }

    /**
     * Returns the number of cores available in this device, across all
     * processors. Requires: Ability to peruse the filesystem at
     * "/sys/devices/system/cpu".
     *
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getCpuNumCores() {
        // The default of 1 only covers a null listing or a SecurityException. A readable directory
        // with no matches yields 0.
        int numCores = 1;
        try {
            // Get directory containing CPU info
            final File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            final File[] files = dir.listFiles(new CpuCoreFilter());
            // Return the number of cores (virtual CPU devices)
            if (files != null) {
                numCores = files.length;
            }
        } catch (final SecurityException e) {
            // Unable to get list because of security constraints.
        }
        return numCores;
    }

    /**
     * Filter to only file names according to Android CPU device names
     */
    private static class CpuCoreFilter implements FileFilter {

        /**
         * matches() needs the whole name to fit, so cpufreq and cpuidle are excluded.
         */
        @Override
        public boolean accept(final File pathname) {
            // Check if filename is "cpu", followed by a number
            return pathname.getName().matches("cpu[0-9]+");
        }
    }

    /**
     * Evaluated once at class load from SDK_INT and constant for the process.
     */
    public static final boolean FROYO_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

    public static final boolean GINGERBREAD_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public static final boolean GINGERBREAD_MR1_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    public static final boolean HONEYCOMB_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public static final boolean HONEYCOMB_MR1_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

    public static final boolean HONEYCOMB_MR2_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

    public static final boolean ICS_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final boolean ICS_MR1_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    public static final boolean JELLY_BEAN_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean JELLY_BEAN_MR1_OR_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
}
