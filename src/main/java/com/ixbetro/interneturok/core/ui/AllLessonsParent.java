/*
 * Callbacks a host offers to lesson lists: toggling the no-connection placeholder and receiving a
 * chosen schedule.
 */
package com.ixbetro.interneturok.core.ui;

import android.view.View;

import com.ixbetro.interneturok.core.sqlite.Schedule;

public interface AllLessonsParent {
    public void showPlaceholder(View.OnClickListener listener);

    public void hidePlaceholder();

    public void onScheduleSelected(Schedule sc);
}
