package com.miritix.alanjackson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and the toolbar's colours,
 * and leads up to the parent screen where there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether the app's theme is of a given family, by the theme's name.
     */
    static class ThemeChecker {
        boolean isTheme(Context context, String family) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                .toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() { return true; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isParentReachable() { return false; }

    /** The screens this one goes up to, first one first. */
    public String[] getParentClassNamesArray() { return new String[0]; }

    /**
     * Called with the toolbar's colour and a colour that reads on it, once the screen is built.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) { }

    /** Called when an ad arrives after the screen was built. */
    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        int toolbarColor = theme != 0 ? ThemeUtils.getThemeColor(this, theme) : ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleResId);
    }

    /**
     * Ends the options menu that a screen has filled; addDefaultItems is for screens that show
     * the app's own items too, which this app has none of.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0 && !parents[0].equals(getClass().getName())) {
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
