package com.melmeria.mpcrc;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.melmeria.mpcrc.ftpages.FTAdapter;

/**
 * The launcher. On the first start it shows the three first-run pages, whose last page stores
 * first_time=false and opens the control screen; later starts open the control screen at once.
 */
public class FirstTimeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPreferences().getBoolean("first_time", true)) {
            startActivity(new Intent(this, ControlActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.first_time_activity);
        ViewPager pager = findViewById(R.id.ftPager);
        pager.setAdapter(new FTAdapter(getSupportFragmentManager()));
    }
}
