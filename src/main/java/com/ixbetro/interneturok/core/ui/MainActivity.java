/*
 * Main screen with three action-bar tabs, featured, all and saved, each showing a fragment named
 * by the tab's tag. The tab listener creates each fragment once under that class-name tag and then
 * detaches and reattaches it as tabs change, so a fragment keeps its instance between switches.
 * The selected tab is restored from saved state, or else taken from an intent extra naming a
 * TabTags constant; leaving the activity clears the shared image cache.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Главное меню приложения.
 */
public class MainActivity extends BaseActivity {

    /**
     * Each index must match the position of the tab added in onCreate: FEATURED 0, ALL 1, SAVED 2.
     */
    public enum TabTags  {
        FEATURED(0),
        ALL(1),
        SAVED(2);

        private final int mId;

        private TabTags(int id) {
            mId = id;
        }

        public int getIndex() {
            return mId;
        }
    }

    private static final String INSTANCE_STATE_TAB = "tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);

        // включаем табы для экшен бара
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // формируем табы
        makeTab(R.string.ttl_tab_featured, FeaturedLessonsFragment.class.getName());
        // Adding the first tab selects it, so the featured fragment is created during these calls
        // before any saved selection is applied.
        makeTab(R.string.ttl_tab_all, AllLessonsFragment.class.getName());
        makeTab(R.string.ttl_tab_saved, SavedLessonsFragment.class.getName());

        // получаем активную вкладку
        if (savedInstanceState != null) {
            // Saved state wins over the intent extra, so a recreated activity keeps the tab the
            // user was on.
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(INSTANCE_STATE_TAB)
            );
        } else if (getIntent().hasExtra(Consts.Extra.SELECTED_TAB_INDEX)) {
            // вкладка, запрошенная интентом (уведомление о загрузке открывает сохраненные)
            getSupportActionBar().setSelectedNavigationItem(TabTags.valueOf(
                    getIntent().getStringExtra(Consts.Extra.SELECTED_TAB_INDEX)).getIndex());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // очищаем кэш
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // сохраняем номер активной вкладки
        outState.putInt(INSTANCE_STATE_TAB, getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Создает новую вкладку.
     * @param titleResId id ресурса с названием вкладки
     * @param fmtClassName название фрагмента, прикрепленного к вкладке ({@link Class#getName()})
     */
    private void makeTab(int titleResId, String fmtClassName) {
        ActionBar ab = getSupportActionBar();
        ActionBar.Tab tab = ab.newTab()
                .setText(titleResId)
                .setTag(fmtClassName)
                .setTabListener(mTabListener);

        ab.addTab(tab);
    }

    /**
     * Fragments are found by the class-name tag set in makeTab, so each tab owns one fragment
     * stored under its own class name.
     */
    private final ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            String fmtClassName = (String) tab.getTag();
            Fragment fmt = getSupportFragmentManager().findFragmentByTag(fmtClassName);

            if (fmt == null) {
                // фрагмент еще не создавался
                ft.replace(
                        R.id.realtabcontent,
                        Fragment.instantiate(getApplicationContext(), fmtClassName),
                        fmtClassName
                );
            } else if (fmt.isDetached()) {
                // уже был, но detach'нулся - пришейчим обратно
                ft.attach(fmt);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // отцепляем фрагмент у неактивной вкладки
            String fmtClassName = (String) tab.getTag();
            Fragment fmt = getSupportFragmentManager().findFragmentByTag(fmtClassName);
            if (fmt != null) {
                // Detaching instead of removing keeps the fragment registered under its tag for
                // the next selection.
                ft.detach(fmt);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };
}
