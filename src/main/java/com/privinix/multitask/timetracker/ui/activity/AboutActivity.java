/*
 * Inflates the about layout, fills its version text from
 * MultiTaskTimeTrackerApplication.versionName through the version format string, and closes itself
 * when the action bar's up arrow is tapped.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null under a theme without one; the up arrow is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.about);
        ((TextView) findViewById(R.id.textVersion)).setText(
                getString(R.string.version, MultiTaskTimeTrackerApplication.versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, returning to whatever screen lies below it rather than to
        // a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
