package com.fq.orgenpesona;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout through setContentView() and makes its
 * Toolbar (id toolbar) the action bar; once the subclass's onCreate has run, onToolbarSwatchReady
 * gets the toolbar's background and title colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The layout paints the toolbar with colorPrimary; the title takes the text colour of
            // the toolbar's theme overlay.
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
                ThemeUtils.getColorAttr(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
    }

    /**
     * Sets the layout; called from onCreate before the subclass looks its views up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the application package, of the activities this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    static class ParentChecker {
        /**
         * True when the activity's parent class names name an activity other than itself.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                String thisClassName = activity.getClass().getName();
                String packageName = activity.getPackageName() + ".";
                for (String name : names) {
                    if (name != null && name.length() > 0 && !thisClassName.equals(packageName + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
