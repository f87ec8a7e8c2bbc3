/*
 * Shows the help pages in a swipeable pager; BaseActivity's onCreate runs first, so the theme is
 * set before the layout is inflated.
 */
package com.melmeria.mpcrc;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.melmeria.mpcrc.helppages.InfoAdapter;

/**
 * Help pages, opened from the control screen's tips button.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        ViewPager pager = findViewById(R.id.infoPager);
        pager.setAdapter(new InfoAdapter(getSupportFragmentManager()));
    }
}
