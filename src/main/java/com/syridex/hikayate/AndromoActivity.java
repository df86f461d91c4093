package com.syridex.hikayate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. It sets the content view through inflateContentView, hands the theme
 * colours to the subclass once its views exist, loads ads when the subclass allows them and ends
 * the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The ad decision, held in a static of the subclass so it is worked out once per process.
     */
    static class AdState {
        /** True once adsEnabled holds the decision. */
        boolean initialized;
        /** True when the screen shows ads. */
        boolean adsEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the subclass looks its views up right after this returns
        inflateContentView();
    }

    /**
     * Runs after the subclass's onCreate, so the colours reach views it inflated there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 keeps the background and takes the text colour from the theme
        onThemeColorsChanged(-1, -1);

        if (shouldShowAds()) {
            reloadAds();
        }
    }

    /**
     * Called with the screen's background and text colours; -1 means the theme's own.
     */
    protected void onThemeColorsChanged(int backgroundColor, int textColor) {
    }

    /**
     * @return the class names, relative to the package, of the app's screens.
     */
    public abstract String[] getActivityClasses();

    /**
     * @return the kind of screen, such as "Audio".
     */
    protected abstract String getActivityType();

    /**
     * @return the screen's title.
     */
    protected abstract String getActivityTitle();

    /**
     * @return true when this screen shows ads.
     */
    protected abstract boolean shouldShowAds();

    /**
     * Sets the screen's content view; onCreate calls it before the subclass looks up its views.
     */
    protected abstract void inflateContentView();

    /**
     * Loads the screen's ads again; the subclass adds its own ad views.
     */
    public void reloadAds() {
    }

    /**
     * The end of onCreateOptionsMenu: true shows the menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    /**
     * Hides the status and navigation bars, so a dialog that follows has the whole screen.
     */
    void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
