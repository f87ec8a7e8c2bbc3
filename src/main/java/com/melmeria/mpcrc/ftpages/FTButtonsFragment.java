/*
 * Shows the last introductory page, whose OK button ends the flow. Pressing it writes first_time
 * as false to the default shared preferences, gives a short vibration, opens ControlActivity and
 * finishes the host activity. The button is wired in onViewCreated, once the inflated view exists.
 */
package com.melmeria.mpcrc.ftpages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melmeria.mpcrc.ControlActivity;
import com.melmeria.mpcrc.R;

public class FTButtonsFragment extends Fragment {

    private Button mOkButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ft_page3_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initOkButton(view);
    }

    private void initOkButton(View view) {
        mOkButton = view.findViewById(R.id.ftOkButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning clicks off at once stops a second tap from writing again and starting a
                // second ControlActivity before the host finishes.
                view.setClickable(false);

                // apply() commits in the background, so the activity switch below does not wait on
                // disk.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit().putBoolean("first_time", false).apply();

                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 millisecond pulse confirms the tap.
                v.vibrate(50);
                startActivity(new Intent(getContext(), ControlActivity.class));
                // Finishing the host takes the introductory pages off the back stack, so Back from
                // ControlActivity does not return here.
                getActivity().finish();
            }
        });
    }
}
