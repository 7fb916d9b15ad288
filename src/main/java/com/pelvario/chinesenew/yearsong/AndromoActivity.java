/*
 * Gives each screen a shared startup. onCreate lets the subclass build its layout through
 * setContentView(), then installs the toolbar. onPostCreate colours the toolbar from the theme and
 * passes the colours to onToolbarSwatchReady. Up goes to the first parent class name. Subclasses
 * override the hooks; the defaults give no parent, so Up is not shown.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: lays out the screen, installs its Toolbar as action bar and leads Up to the
 * parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because R.id.toolbar only exists once the subclass's
        // layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // With the default isParentReachable returning false, the Up arrow stays
                    // hidden.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the swatch reaches them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 marks that no theme colour was found; if it stays -1, the toolbar keeps its look and
        // the hook gets -1 for both values.
        int color = -1;
        int textColor = -1;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            color = ThemeUtils.getThemeStyle(this, style);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (color != -1) {
            // The text colour is worked out from the background colour alone.
            textColor = ThemeUtils.getStyleColor(color);
            if (toolbar != null) {
                toolbar.setBackgroundColor(color);
                toolbar.setTitleTextColor(textColor);
            }
        }

        onToolbarSwatchReady(color, textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                // Only the first entry is used. FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // instance of that screen forward and drops the screens above it, and finish()
                // removes this one.
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        // Any other item, or Up with no parent, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when the activity names a parent screen that this app declares. */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parents != null && parents.length > 0 && parents[0] != null) {
                    Intent intent = new Intent().setClassName(activity, parents[0]);
                    // Reachable only if the package manager resolves the class name to an
                    // activity, so an undeclared name gives false here instead of a failing
                    // startActivity later.
                    return activity.getPackageManager().resolveActivity(intent, 0) != null;
                }
            }
            return false;
        }
    }
}
