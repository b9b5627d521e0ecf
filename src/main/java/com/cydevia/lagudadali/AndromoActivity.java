package com.cydevia.lagudadali;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base class of the app's screens: content view, toolbar, Settings item, ads, analytics and the
 * rate prompt.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY = 1000L;

    /** Tells whether a screen has a parent screen to go up to. */
    public static class NavigationHelper {
        /** True when the activity names a parent class other than its own. */
        public boolean canNavigateUp(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) { return false; }
            for (String name : parents) {
                if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar's colours are known; -1 for a colour that is unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called a moment after the screen is created, to load the ad without slowing the start. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null && isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        Analytics.trackEvent(getActivityTypeForAnalytics(), "Screen", getActivityTitleForAnalytics());
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int background = -1;
        Drawable drawable = toolbar != null ? toolbar.getBackground() : null;
        if (drawable instanceof ColorDrawable) {
            background = ((ColorDrawable)drawable).getColor();
        }
        onToolbarSwatchReady(background, -1);

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Adds the app's own Settings item when addSettings is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSettings) {
        if (addSettings) {
            menu.add(Menu.NONE, R.id.action_settings, Menu.CATEGORY_SECONDARY, R.string.settings_title);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
