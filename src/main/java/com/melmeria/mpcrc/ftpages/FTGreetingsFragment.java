/*
 * Shows the first introductory page and, each time its view is created, erases every entry in the
 * default shared preferences.
 */
package com.melmeria.mpcrc.ftpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melmeria.mpcrc.R;

public class FTGreetingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ft_page1_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // clear() drops all keys, including first_time written by the OK page. It runs again
        // whenever the pager recreates this view.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().clear().apply();
    }
}
