/*
 * Hosts the settings screen: sets its layout, picks a top-bar border drawable for the dark or
 * light theme reported by isDarkTheme, and places a new SettingsFragment into the settings
 * container.
 */
package com.melmeria.mpcrc;

import android.os.Bundle;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SettingsActivity extends BaseActivity {

    private ConstraintLayout mTopBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        mTopBar = findViewById(R.id.layoutSettingsTopBar);
        mTopBar.setBackground(getResources().getDrawable(isDarkTheme() ? R.drawable.dark_top_w_border : R.drawable.top_w_border));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }


}
