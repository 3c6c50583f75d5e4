package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.jaltatra.dk.view.ViewCompat;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Экран урока: видео, описание, вопросы, конспект и уроки раздела.
 */
public class LessonFragment extends BaseLessonInformationFragment {

    /**
     * Called by the child SectionsLessonsFragment once the section's lessons are listed.
     */
    public void notifyListLoaded() {
    }

    /**
     * Ячейка урока в списках уроков.
     */
    public static class LessonListItem extends LinearLayout {

        private final ImageView mPreview;
        private final TextView mDuration, mLessonName, mLessonDescription;
        private final View mNewBadge, mDownloadedBadge;
        private final ImageLoader mImageLoader;
        private final int mColumnsNumber;

        private Lesson mLesson;

        public LessonListItem(Context context, int columnsNumber) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_child_lesson, this);
            mImageLoader = ImageLoader.getInstance();
            mLessonName = (TextView) findViewById(R.id.title);
            mLessonDescription = (TextView) findViewById(R.id.description);
            mDuration = (TextView) findViewById(R.id.video_length);
            mPreview = (ImageView) findViewById(R.id.video_preview);
            mNewBadge = findViewById(R.id.badge_new);
            mDownloadedBadge = findViewById(R.id.badge_downloaded);
            mColumnsNumber = columnsNumber;
        }

        public void setLesson(Lesson lesson) {
            mLesson = lesson;
            mLessonName.setText(Html.fromHtml(lesson.getName()));
            mLessonDescription.setText(Html.fromHtml(lesson.getDescription()));
            mDuration.setText(lesson.getDurationString());
            mNewBadge.setVisibility(lesson.isNew() ? View.VISIBLE : View.GONE);
            mDownloadedBadge.setVisibility(lesson.isDownloaded() ? View.VISIBLE : View.GONE);
        }

        public void setImageDrawable(Drawable drawable) {
            mPreview.setImageDrawable(drawable);
        }

        public void setImageUrl(String url) {
            mImageLoader.displayImage(url, mPreview);
        }

        /**
         * Stripes alternate by row, as in the saved list; the selected lesson is marked instead.
         */
        public void setPosition(int position, boolean selected) {
            int background;
            if (selected) {
                background = R.drawable.list_child_selected;
            } else if ((position / mColumnsNumber) % 2 == 0) {
                background = R.drawable.list_child_even;
            } else {
                background = R.drawable.list_child_odd;
            }
            ViewCompat.setBackground(this, getResources().getDrawable(background));
        }

        public Lesson getLesson() {
            return mLesson;
        }

        public int getUid() {
            return mLesson.getUid();
        }

        public int getScheduleId() {
            return mLesson.getScheduleId();
        }

        /**
         * The displayed name, without HTML markup.
         */
        public String getTitle() {
            return mLessonName.getText().toString();
        }
    }
}
