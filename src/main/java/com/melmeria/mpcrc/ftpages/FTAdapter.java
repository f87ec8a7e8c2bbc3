/*
 * Supplies three pages, in order, to a view pager for an introductory flow: greetings, connection,
 * then buttons, whose OK button leaves the flow. Every page gets the same one-character title.
 */
package com.melmeria.mpcrc.ftpages;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FTAdapter extends FragmentPagerAdapter {
    public FTAdapter(@NonNull FragmentManager fm) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps off-screen pages at STARTED, so only the
        // visible page reaches onResume.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FTGreetingsFragment();
            case 1:
                return new FTConnectionFragment();
            case 2:
                return new FTButtonsFragment();
            // Any position other than 1 or 2 yields the greetings page.
            default:
                return new FTGreetingsFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "\u25CF";
    }
}
