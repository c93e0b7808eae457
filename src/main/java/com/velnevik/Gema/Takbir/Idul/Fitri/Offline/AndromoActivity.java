/*
 * Abstract base activity; subclasses supply the layout, toolbar switch, parent class names and
 * other per-screen values through abstract methods. Creation runs in a fixed order: platform
 * onCreate, NetworkChecker.init, the subclass's setContentView(), then the toolbar install when
 * isToolbarEnabled() is true. The up arrow is shown only if isParentReachable() returns true.
 * After creation, onPostCreate reports the theme color and posts onDelayedAdLoad, and subclasses
 * react by overriding those two empty hooks.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate sets the screen's layout through setContentView() and
 * makes the layout's toolbar the action bar. Once the screen's own onCreate has run, the toolbar
 * color is handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's parent screens, named by getParentClassNamesArray, exist.
     */
    static class ParentChecker {
        /**
         * Returns true at the first listed name that Class.forName can load, and false when none
         * loads or the array is empty; for example, with two names where only the second exists,
         * the first lookup fails and the second returns true.
         */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName(String) also initializes a class it finds, so that class's
                    // static initializers run during this check.
                    Class.forName(className);
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        // Must come before findViewById below, because R.id.toolbar is looked up in the layout
        // this call installs.
        setContentView();
        if (isToolbarEnabled()) {
            // When isToolbarEnabled() is true the layout must hold a support Toolbar with this id,
            // since getSupportActionBar() on the next line is used without a null check.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The color is the theme's colorPrimary resolved through ThemeUtils; screens with the
            // toolbar disabled get no onToolbarSwatchReady call at all.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        // Posting to the decor view runs onDelayedAdLoad later from the view's message queue, not
        // inside onPostCreate itself.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * toolbarColor is the toolbar's background, foregroundColor the color for content on it; -1
     * stands for none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    /** Called once the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's onCreateOptionsMenu, after the screen has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        // Falls back to the window title when there is no support action bar, for instance when no
        // toolbar was installed and the theme supplies none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }
}
