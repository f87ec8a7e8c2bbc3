/*
 * Supplies two help pages to a view pager, buttons first and connection second, and resumes only
 * the visible page. Every page uses PAGES_SYMBOL as its title.
 */
package com.melmeria.mpcrc.helppages;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class InfoAdapter extends FragmentPagerAdapter {

    /**
     * Title returned for every position.
     */
    private static final String PAGES_SYMBOL = "\u25CF";

    public InfoAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return new InfoButtonsFragment();
            case 1:
                return new InfoConnectionFragment();
            // Any position other than 1 yields the buttons page.
            default:
                return new InfoButtonsFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return PAGES_SYMBOL;
    }
}
