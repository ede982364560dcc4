package com.evderel.india.fullbass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass names its section, title and content layout, decides
 * whether ads show, and adds its own options.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A check that is worked out once and then kept. */
    public static class CachedFlag {
        public boolean evaluated;
        public boolean value;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getSectionName();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    protected abstract void applyColorScheme(int backgroundColor, int foregroundColor);

    public void loadAds() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            loadAds();
        }
    }

    /** Options that every screen shares; there are none beyond the subclass's own. */
    protected boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }
}
