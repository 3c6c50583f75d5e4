/*
 * Shared constants: the content authority string, the sort column name and an invalid-id sentinel,
 * plus nested groups of extra keys and dialog result codes, so that code sending a value and code
 * reading it use the same key.
 */
package com.ixbetro.interneturok.core;

public class Consts {

    public static final String AUTHORITY = "com.ixbetro.interneturok";
    public static final String SORT_ID_COLUMN = "sort_id";

    /**
     * Sentinel id of -1 that stands for no id.
     */
    public static final long INVALID_ID = -1;

    public static final class Extra {
        public static final String BUNDLE = "bundle";
        public static final String SCHEDULE_ID_TAG = "scheduleIdTag";
        public static final String TITLE_TAG = "sessionTitleTag";
        public static final String LESSON_ID_TAG = "lessonIdTag";
        public static final String VIDEO_POSITION_TAG = "videoPositionTag";
        public static final String PATH_TAG = "pathTag";
        public static final String FULL_LESSON_TAG = "fullLessonTag";
        public static final String CLASS_NAME_TAG = "classNameTag";

        public static final String SELECTED_TAB_INDEX = "selectedTabIndex";

        public static final String LESSON_URL = "lessonUrl";

        public static final String HELP_SECTION_TAG = "helpSectionTag";
    }

    /**
     * Result codes a dialog can report: 0, 1 and 2 are distinct, so callers can switch on them.
     */
    public static final class DialogResult {

        public static final int OK = 0;
        public static final int CANCEL = 1;
        public static final int NEUTRAL = 2;
    }


}
