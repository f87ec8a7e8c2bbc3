/*
 * Shows the connection help page, position 1 in InfoAdapter, from help_page1_fragment. It is
 * inflated unattached and has no further logic.
 */
package com.melmeria.mpcrc.helppages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melmeria.mpcrc.R;

public class InfoConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_page1_fragment, container, false);
    }
}
