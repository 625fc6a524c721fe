/*
 * Builds a MaterialDialog fragment whose theme and OK button colour come from arguments set by
 * create; keeping them in the arguments bundle lets them survive the fragment being recreated.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.privinix.multitask.timetracker.R;

/**
 * Shows what is new in this version, from the changelog string resource.
 */
public class ChangelogDialog extends DialogFragment {

    /**
     * Use this factory instead of the constructor: onCreateDialog reads both keys from
     * getArguments(), which would be null otherwise.
     */
    public static ChangelogDialog create(boolean darkTheme, int accentColor) {
        ChangelogDialog dialog = new ChangelogDialog();
        Bundle args = new Bundle();
        args.putBoolean("dark_theme", darkTheme);
        args.putInt("accent_color", accentColor);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The whole changelog is one string resource shown as the content, with only a positive
        // button.
        return new MaterialDialog.Builder(getActivity())
                .theme(getArguments().getBoolean("dark_theme") ? Theme.DARK : Theme.LIGHT)
                .title(R.string.changelog_title)
                .content(R.string.changelog)
                .positiveText(android.R.string.ok)
                .positiveColor(getArguments().getInt("accent_color"))
                .build();
    }
}
