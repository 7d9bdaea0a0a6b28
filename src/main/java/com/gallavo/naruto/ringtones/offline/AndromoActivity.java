/*
 * Gives each screen the same start-up order: the subclass sets its layout, the toolbar found in it
 * becomes the action bar, and Up shows when the subclass reports its parent reachable. After
 * creation the subclass gets its toolbar colors. Pressing Up starts the first class named by
 * getParentClassNamesArray and closes this screen. Subclasses supply the layout, flags, parent
 * names and analytics strings through the abstract methods.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout, installs its toolbar as the action bar,
 * offers Up to the parent screen and hands the toolbar colors to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the parent screen named by an activity can be reached. */
    public static class ParentChecker {
        /**
         * True when the first parent class name loads with Class.forName; a null or empty name
         * array, or an unknown class, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentClass(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int swatchRgb, int titleTextRgb);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, because the toolbar is looked up in it just below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, or none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // With no action bar there is no Up arrow, and nothing fails.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no swatch and no text color, the screen keeps its theme colors.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflowIcons) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = parentClass(this);
        // Up goes to the parent only when its class resolves; otherwise, and for every other item,
        // the framework's handling decides.
        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and closes the screens
            // above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
