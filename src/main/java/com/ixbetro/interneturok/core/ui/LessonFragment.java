/*
 * Drives the lesson screen: a VideoView with its own controls, a description tab and a questions
 * tab, the neighbouring lessons in a child fragment, and a save action. Three cursor loaders fill
 * it: the lesson row sets titles, path and the child list, the info row supplies the video url,
 * and the questions cursor builds the questions list with answers queried per question. A
 * handler-driven runnable polls the player once a second to update the seek bar, times and pause
 * button while playing, and every click, prepare and completion re-runs it. Saving goes through a
 * confirmation dialog whose result starts the download and marks the lesson saved.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.handler.LessonInfoHandler;
import com.ixbetro.interneturok.core.service.LessonDownloader;
import com.ixbetro.interneturok.core.sqlite.Answer;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.Question;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.jaltatra.dk.view.ViewCompat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Экран урока: видео, описание, вопросы, конспект и уроки раздела.
 */
public class LessonFragment extends BaseLessonInformationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Код запроса диалога сохранения урока */
    private static final int SAVE_REQUEST_CODE = 1;
    /** Период обновления прогресса видео, мс */
    private static final int PROGRESS_DELAY = 1000;

    /**
     * Created with the fragment, so it posts to the thread that constructed it; onPause removes
     * any pending progress update from it.
     */
    private final Handler mHandler = new Handler();

    private int mLessonId;
    private String mClassName;
    private SQLiteDAOFactory mDAOFactory;
    private Lesson mLesson;
    private LessonInfo mLessonInfo;
    /** Список уроков раздела загружен, можно переходить к соседним урокам */
    private boolean mListLoaded;
    private MenuItem mDownloadItem;

    private VideoView mVideoView;
    private View mPlayImage, mLessonLayout, mLessonsFrame, mDescriptionView, mQuestionsView, mNoQuestions;
    private View mDescriptionTab, mQuestionsTab;
    private TextView mTitle, mBreadcrumbs, mTimeCurrent, mTime;
    private CompoundButton mPauseButton, mFullscreenButton;
    private SeekBar mSeekBar;
    private ViewGroup mQuestionsList;

    /** Обновляет прогресс и кнопку паузы, пока видео играет */
    private final Runnable mProgressCommand = new Runnable() {
        @Override
        public void run() {
            // Dropping a pending post first keeps at most one update queued, even when clicks and
            // player callbacks run this directly between ticks.
            mHandler.removeCallbacks(this);
            int position = mVideoView.getCurrentPosition();
            int duration = mVideoView.getDuration();
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTimeCurrent.setText(formatTime(position));
            mTime.setText(formatTime(duration));
            mPauseButton.setChecked(mVideoView.isPlaying());
            // Polling stops by itself once the player is paused or finished; the next click,
            // prepare or completion starts it again.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_DELAY);
            }
        }
    };

    /**
     * One listener serves all nine controls wired in onCreateView and tells them apart by view id.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.playImage) {
                play();
            } else if (id == R.id.pause) {
                // The pause toggle acts on the player's actual state rather than on the button's
                // checked state.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    play();
                }
            } else if (id == R.id.restart) {
                mVideoView.seekTo(0);
                play();
            } else if (id == R.id.back) {
                openLesson(-1);
            } else if (id == R.id.forward) {
                openLesson(1);
            } else if (id == R.id.fullscreen) {
                setFullscreen(mFullscreenButton.isChecked());
            } else if (id == R.id.tab_description || id == R.id.tab_questions) {
                showTab(id == R.id.tab_questions);
            } else if (id == R.id.tab_summary && mLesson != null) {
                Intent i = new Intent(getActivity(), SynopsisActivity.class);
                i.putExtra(Consts.Extra.TITLE_TAG, mLesson.getName());
                i.putExtra(Consts.Extra.LESSON_ID_TAG, mLessonId);
                i.putExtra(Consts.Extra.PATH_TAG, getPath());
                startActivity(i);
            }
            // After any click the controls are refreshed at once, e.g. pressing pause while
            // playing pauses the video, then unchecks the pause button and posts no further tick.
            mProgressCommand.run();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing lesson id becomes 0; the id drives all three loaders, the answer query and the
        // neighbour lookup.
        mLessonId = getActivity().getIntent().getIntExtra(Consts.Extra.LESSON_ID_TAG, 0);
        mClassName = getActivity().getIntent().getStringExtra(Consts.Extra.CLASS_NAME_TAG);
        mDAOFactory = new SQLiteDAOFactory(getActivity().getContentResolver());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fmt_lesson, container, false);
        mVideoView = (VideoView) v.findViewById(R.id.videoPlayer);
        mPlayImage = v.findViewById(R.id.playImage);
        mLessonLayout = v.findViewById(R.id.lessonLayout);
        mLessonsFrame = v.findViewById(R.id.lessons_frame);
        mTitle = (TextView) v.findViewById(R.id.title);
        mBreadcrumbs = (TextView) v.findViewById(R.id.breadcrumbs);
        mTimeCurrent = (TextView) v.findViewById(R.id.time_current);
        mTime = (TextView) v.findViewById(R.id.time);
        mPauseButton = (CompoundButton) v.findViewById(R.id.pause);
        mFullscreenButton = (CompoundButton) v.findViewById(R.id.fullscreen);
        mSeekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        mDescriptionTab = v.findViewById(R.id.tab_description);
        mQuestionsTab = v.findViewById(R.id.tab_questions);
        // Each of these ids must exist in the lesson layout, otherwise findViewById returns null
        // and setOnClickListener throws.
        for (int id : new int[]{R.id.playImage, R.id.pause, R.id.restart, R.id.back, R.id.forward,
                R.id.fullscreen, R.id.tab_description, R.id.tab_questions, R.id.tab_summary}) {
            v.findViewById(id).setOnClickListener(mClickListener);
        }

        // Вкладки описания и вопросов лежат в одном контейнере, видна одна из них
        ViewGroup content = (ViewGroup) v.findViewById(R.id.content);
        mDescriptionView = inflater.inflate(R.layout.fmt_lesson_description, content, false);
        mQuestionsView = inflater.inflate(R.layout.fmt_lesson_questions, content, false);
        content.addView(mDescriptionView);
        content.addView(mQuestionsView);
        mQuestionsList = (ViewGroup) mQuestionsView.findViewById(R.id.questions_list);
        mNoQuestions = mQuestionsView.findViewById(R.id.no_questions);
        // The description tab is the one selected at first.
        showTab(false);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the progress runnable's own setProgress calls report
                // fromUser false, so they don't make the player seek to where it already is.
                if (fromUser) mVideoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Длительность известна после подготовки, по окончании кнопка паузы сбрасывается
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressCommand.run();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mProgressCommand.run();
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        // Stops the one-second polling while the fragment is not in the foreground; it restarts on
        // the next click or player callback.
        mHandler.removeCallbacks(mProgressCommand);
        super.onPause();
    }

    @Override
    protected void initLoaders() {
        // All three loaders report to this fragment's callbacks; their ids pick the branch in
        // onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(R.id.single_lesson_loader, null, this);
        getLoaderManager().initLoader(R.id.single_lesson_info_loader, null, this);
        // Вопросы грузятся сразу, чтобы при сохранении урока они скопировались
        getLoaderManager().initLoader(R.id.questions_loader, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == R.id.single_lesson_loader) {
            return getLessonSource().getSingleLesson(getActivity(), mClassName, mLessonId);
        } else if (id == R.id.single_lesson_info_loader) {
            return getLessonSource().getSingleLessonInfo(getActivity(), mLessonId,
                    new LessonInfoHandler(getActivity().getContentResolver(),
                            SQLiteUtils.getBaseUriWithId(LessonInfo.class, mLessonId)));
        }
        // Any id other than the two above, in practice the questions loader, gets the questions
        // cursor.
        return getLessonSource().getQuestions(getActivity(), mLessonId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == R.id.questions_loader) {
            // Questions are handled before the empty-cursor check so that an empty result still
            // clears the list and shows the no-questions label.
            setQuestions(cursor);
        } else if (!cursor.moveToFirst()) {
            // An empty lesson or info cursor is ignored, leaving the screen as it was.
            return;
        } else if (loader.getId() == R.id.single_lesson_loader && mLesson == null) {
            // Курсор перезагружается при смене флагов уроков, урок показывается один раз
            mLesson = mDAOFactory.getInstance(cursor, Lesson.class);
            mTitle.setText(Html.fromHtml(mLesson.getName()));
            getActivity().setTitle(mTitle.getText());
            mBreadcrumbs.setText(getPath());
            ((TextView) mDescriptionView.findViewById(R.id.text)).setText(Html.fromHtml(mLesson.getName()));
            ((TextView) mDescriptionView.findViewById(R.id.tv_description)).setText(Html.fromHtml(mLesson.getDescription()));
            // Logged only inside the null-checked branch, so reloads of the lesson cursor log no
            // second open event.
            FlurryAgent.logEvent(getString(R.string.event_open_lesson), getEventParams());
            // The child list is created once with the lesson's schedule, section and id;
            // openLesson and onActivityResult find it again through lessons_frame.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.lessons_frame, SectionsLessonsFragment.newInstance(mLesson.getScheduleId(),
                            mLesson.getSectionId(), mLessonId, mLesson.getSectionName()))
                    .commit();
        } else if (loader.getId() == R.id.single_lesson_info_loader && mLessonInfo == null) {
            // Для сохраненного урока url указывает на скачанный файл
            mLessonInfo = mDAOFactory.getInstance(cursor, LessonInfo.class);
            // Because of the null check above, the source is set once, so a reloaded info cursor
            // doesn't reset the video; playback waits for the play control.
            mVideoView.setVideoURI(Uri.parse(mLessonInfo.getUrl()));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    /**
     * Вопросы с ответами; ответы берутся по номеру вопроса.
     */
    private void setQuestions(Cursor cursor) {
        // The list is rebuilt from scratch on each delivery, so a reloaded cursor doesn't append
        // duplicate questions.
        mQuestionsList.removeAllViews();
        mNoQuestions.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A loader may deliver a cursor that was already read, so the position is reset before
        // iterating.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Question question = mDAOFactory.getInstance(cursor, Question.class);
            View item = inflater.inflate(R.layout.list_question, mQuestionsList, false);
            ((TextView) item.findViewById(R.id.author)).setText(question.getAuthor());
            ((TextView) item.findViewById(R.id.text)).setText(question.getText());
            ViewGroup answersList = (ViewGroup) item.findViewById(R.id.container);
            // Answers are queried synchronously on the calling thread, one query per question,
            // matched by lesson id and the question's number.
            Cursor answers = getActivity().getContentResolver().query(getLessonSource().getAnswersUri(), null,
                    "lessonId=? AND question_number=?",
                    new String[]{String.valueOf(mLessonId), String.valueOf(question.getNumber())}, null);
            while (answers.moveToNext()) {
                Answer answer = mDAOFactory.getInstance(answers, Answer.class);
                View answerItem = inflater.inflate(R.layout.list_answer, answersList, false);
                ((TextView) answerItem.findViewById(R.id.author)).setText(answer.getAuthor());
                ((TextView) answerItem.findViewById(R.id.text)).setText(answer.getText());
                answersList.addView(answerItem);
            }
            // Each answers cursor is closed once its rows are added; the questions cursor belongs
            // to the loader and is left open.
            answers.close();
            mQuestionsList.addView(item);
        }
    }

    private void showTab(boolean questions) {
        // Exactly one of the two tabs is selected and one content view visible at a time.
        mDescriptionTab.setSelected(!questions);
        mQuestionsTab.setSelected(questions);
        mDescriptionView.setVisibility(questions ? View.GONE : View.VISIBLE);
        mQuestionsView.setVisibility(questions ? View.VISIBLE : View.GONE);
    }

    private void play() {
        // The play overlay is hidden for good; nothing in this fragment shows it again.
        mPlayImage.setVisibility(View.GONE);
        mVideoView.start();
        // The event is skipped until the lesson row has loaded because getEventParams reads
        // mLesson.
        if (mLesson != null) FlurryAgent.logEvent(getString(R.string.event_play_video), getEventParams());
    }

    /**
     * Открывает урок раздела, отстоящий от текущего на offset; за краями списка ничего не делает.
     */
    private void openLesson(int offset) {
        // Until the child list reports it has loaded, the back and forward controls do nothing.
        if (!mListLoaded) return;
        List<Lesson> lessons = ((SectionsLessonsFragment) getChildFragmentManager()
                .findFragmentById(R.id.lessons_frame)).getLessons();
        // Finds the current lesson by uid and steps offset places, e.g. uids [5, 7, 9] with
        // current 7 and offset -1 open 5, while current 9 with offset 1 gives next 3, out of
        // range, so nothing happens.
        for (int i = 0; i < lessons.size(); i++) {
            int next = i + offset;
            if (lessons.get(i).getUid() == mLessonId && next >= 0 && next < lessons.size()) {
                Lesson lesson = lessons.get(next);
                // The neighbour opens in a new activity and this one finishes, so stepping through
                // lessons doesn't pile up screens.
                startLessonActivity(lesson.getUid(), lesson.getName(), lesson.getClass().getName(),
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().finish();
                return;
            }
        }
    }

    /**
     * Во весь экран остается только видео: прячутся action bar, информация и уроки раздела.
     */
    private void setFullscreen(boolean fullscreen) {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        mLessonLayout.setVisibility(visibility);
        mLessonsFrame.setVisibility(visibility);
        if (fullscreen) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        ((LessonActivity) getActivity()).setTopMargin(fullscreen ? 0 : actionBar.getHeight());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; the download item is looked up in the menu as already built,
        // and kept so showSaved can change it later.
        mDownloadItem = menu.findItem(R.id.download);
        // A lesson saved earlier shows as saved right away.
        if (isLessonSaved(mLessonId)) showSaved();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving needs both the lesson row and its info url, so the item does nothing until both
        // loaders have delivered; the answer comes back in onActivityResult under
        // SAVE_REQUEST_CODE.
        if (item.getItemId() == R.id.download && mLesson != null && mLessonInfo != null) {
            showMessageDialog(SAVE_REQUEST_CODE, getString(R.string.dialog_msg_save_question),
                    getString(R.string.dialog_save));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed save dialog proceeds: it downloads from the info url, logs the event,
        // disables the menu item and tells the child list.
        if (requestCode == SAVE_REQUEST_CODE && resultCode == Consts.DialogResult.OK) {
            LessonDownloader.INSTANCE.startDownload(getActivity(), mLessonInfo.getUrl(), mLesson);
            FlurryAgent.logEvent(getString(R.string.event_save_lesson), getEventParams());
            showSaved();
            ((SectionsLessonsFragment) getChildFragmentManager().findFragmentById(R.id.lessons_frame)).setDownloaded();
        }
    }

    private void showSaved() {
        // Disabling the item keeps the same lesson from being saved twice from this screen.
        mDownloadItem.setTitle(R.string.menu_save_performed).setEnabled(false);
    }

    /**
     * Called by the child SectionsLessonsFragment once the section's lessons are listed.
     */
    public void notifyListLoaded() {
        // openLesson checks this flag before it reads the child's lesson list.
        mListLoaded = true;
    }

    /** Путь урока: предмет / расписание / раздел */
    private String getPath() {
        // Requires mLesson; both callers reach it only after the lesson row has loaded.
        return mLesson.getSubjectName() + " / " + mLesson.getScheduleName() + " / " + mLesson.getSectionName();
    }

    /**
     * Builds the analytics parameters for the open, play and save events; it requires mLesson, and
     * the keys come from string resources.
     */
    private Map<String, String> getEventParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.event_arg_subject), mLesson.getSubjectName());
        params.put(getString(R.string.event_arg_class), String.valueOf(mLesson.getScheduleClass()));
        params.put(getString(R.string.event_arg_name), mLesson.getName());
        return params;
    }

    private static String formatTime(int millis) {
        // Negative input clamps to 0 and the rest truncates to whole seconds, e.g. 125400 ms gives
        // 125 s, printed as 2:05; minutes are not capped, so 3725 s prints as 62:05.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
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
            // The item layout is inflated into this view itself, which becomes the parent of its
            // contents.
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

        /**
         * Keeps the lesson so the getters below can answer; name and description are rendered from
         * HTML, and the badges follow the new and downloaded flags.
         */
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
            // Loads the preview asynchronously through the shared image loader into the same
            // ImageView that setImageDrawable sets directly.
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

        /**
         * This and getScheduleId need setLesson to have run first, as they read mLesson.
         */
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
