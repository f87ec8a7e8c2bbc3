/*
 * Shows the middle introductory page from a static layout. It is inflated unattached because the
 * pager adds the view itself.
 */
package com.melmeria.mpcrc.ftpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melmeria.mpcrc.R;

public class FTConnectionFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ft_page2_fragment, container, false);
    }
}
