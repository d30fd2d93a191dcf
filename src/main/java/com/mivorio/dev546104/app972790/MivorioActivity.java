/*
 * Screen setup and navigation share one ordering: onCreate sets the content view, then looks up
 * the toolbar and then the action bar, so each step sees the views and bar made by the one before.
 * The class-name array from getParentClassNamesArray drives the navigation menu, the launcher test
 * and the Up target. A menu entry's id records its index in that array, so the array must be the
 * same when the menu is built and when an entry is picked.
 */
package com.mivorio.dev546104.app972790;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen, sets up the toolbar as action bar and offers the
 * screens named by getParentClassNamesArray() in the options menu; the first of them is the
 * launcher, which Up returns to.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Menu group of the entries that open the other screens. */
    private static final int NAVIGATION_GROUP = 0x7f0f0000;

    /**
     * Tells whether the activity's theme is of the given family, whose screens offer Up.
     */
    public static class ThemeChecker {
        /**
         * Reads the theme attribute and follows references; false when it is absent or not a
         * string. The match ignores case, so "Dark" matches "dark".
         */
        public boolean isParentReachable(Activity activity, String family) {
            TypedValue value = new TypedValue();
            if (!activity.getTheme().resolveAttribute(R.attr.theme_family, value, true) || value.string == null)
                return false;
            return family.equalsIgnoreCase(value.string.toString());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, which would otherwise find no view.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // May be null when no toolbar was found and the theme gives no action bar, so Up is then
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isLauncher())
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

        // Both -1, as no colour is known yet.
        onToolbarSwatchReady(-1, -1);
        // The Handler is bound to the main thread's looper, so this runs only after onCreate
        // returns. It is skipped if finish() was called in the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar colours are known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
    }

    /**
     * Adds an entry for each other screen, unless this is a detail screen.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        if (!detail) {
            String[] classNames = getParentClassNamesArray();
            // Each id is Menu.FIRST plus the array index, and skipping this screen leaves a gap.
            // For example, with [A, B, C] on screen B, A gets Menu.FIRST and C gets Menu.FIRST +
            // 2.
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(getClass().getName()))
                    continue;
                menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.NONE, getScreenLabel(classNames[i]));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // Recovers the array index from the id that onCreateOptionsMenu assigned.
            openScreen(getParentClassNamesArray()[item.getItemId() - Menu.FIRST]);
            return true;
        }
        // A launcher gets no Up, which also keeps an empty array from being indexed at 0.
        if (item.getItemId() == android.R.id.home && !isLauncher()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // Brings back an existing launcher instance, removes the screens above it rather than
            // stacking a new copy, and then this screen finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isLauncher() {
        String[] classNames = getParentClassNamesArray();
        // An empty array counts as the launcher.
        return classNames.length == 0 || classNames[0].equals(getClass().getName());
    }

    private void openScreen(String className) {
        startActivity(new Intent().setClassName(this, className));
    }

    private CharSequence getScreenLabel(String className) {
        try {
            return getPackageManager().getActivityInfo(new ComponentName(this, className), 0)
                    .loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the simple class name, so "a.b.FooActivity" becomes "FooActivity".
            // With no dot, lastIndexOf returns -1 and the whole name is kept.
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }
}
