/*
 * A dialog fragment that edits a TimeStepDialogPreference with a minutes picker and a seconds
 * picker. onCreate seeds the two values from the preference, or from saved state after recreation.
 * onCreateDialogView builds the pickers from those values and wires the layout's own accept
 * button. That button turns the pickers into total seconds, offers the total to the change
 * listener and stores it with setValue before dismissing. The builder's positive button and title
 * are blanked, and onDialogClosed does nothing, so the accept button is the only path that writes
 * a value.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melmeria.mpcrc.R;

public class TimeStepDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Bundle keys for the picker values, so that edits not yet accepted survive recreation.
     */
    private static final String STATE_MINS = "TimeStepDialogFragment.MINS";
    private static final String STATE_SECS = "TimeStepDialogFragment.MSECS";

    private int mMinutes;
    private int mSeconds;
    private NumberPicker mMinutesPicker;
    private NumberPicker mSecondsPicker;
    private Button mAccept;
    private TimeStepDialogPreference prefs;

    /**
     * getPreference() looks the preference up under ARG_KEY. key must name a
     * TimeStepDialogPreference, or the cast in onCreate fails.
     */
    public static TimeStepDialogFragment newInstance(String key) {
        TimeStepDialogFragment fragment = new TimeStepDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = (TimeStepDialogPreference)getPreference();
        // On first creation the values come from the preference; after recreation they are the
        // picker values saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            this.mMinutes = prefs.getMinutesValue();
            this.mSeconds = prefs.getSecondsValue();
        } else {
            this.mMinutes = savedInstanceState.getInt(STATE_MINS);
            this.mSeconds = savedInstanceState.getInt(STATE_SECS);
        }
    }

    @Override
    protected View onCreateDialogView(final Context context) {
        final ConstraintLayout layout =
                (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.timestepperf_dialog, null);

        mMinutesPicker = layout.findViewById(R.id.npMins);
        mSecondsPicker = layout.findViewById(R.id.npSecs);
        mAccept = layout.findViewById(R.id.npAccept);
        mMinutesPicker.setMinValue(0);
        mSecondsPicker.setMinValue(0);
        // Minutes run from 0 to 10 and seconds from 0 to 59, so the largest total is 10 * 60 + 59
        // = 659 seconds.
        mMinutesPicker.setMaxValue(10);
        mSecondsPicker.setMaxValue(59);
        mMinutesPicker.setValue(mMinutes);
        mSecondsPicker.setValue(mSeconds);

        mMinutesPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(final int i) {
                // Shows two digits, so 5 is displayed as "05".
                return String.format("%02d", i);
            }
        });

        mSecondsPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(final int i) {
                return String.format("%02d", i);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TimeStepDialogPreference pref = (TimeStepDialogPreference)getPreference();
                // Total seconds; for example, 2 minutes and 30 seconds give 150.
                int value = mMinutesPicker.getValue() * 60 + mSecondsPicker.getValue();
                // The change listener can reject the value, in which case nothing is stored but
                // the dialog is still dismissed.
                if (pref.callChangeListener(value)) {
                    pref.setValue(value);
                }
                dismiss();
            }
        });
        return layout;
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // An empty label keeps AlertDialog from showing its own positive button, leaving the
        // layout's accept button as the way to confirm.
        builder.setPositiveButton("", null);
        builder.setTitle("");
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current picker positions, which onCreate restores on recreation.
        outState.putInt(STATE_MINS, this.mMinutesPicker.getValue());
        outState.putInt(STATE_SECS, this.mSecondsPicker.getValue());
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // Nothing to do, since we are handling the values ourselves.
    }
}
