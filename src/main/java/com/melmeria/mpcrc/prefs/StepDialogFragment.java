/*
 * Shows the dialog for a StepDialogPreference: a radio group labelled from the steps array and an
 * accept button. The button stores the checked index through the preference and closes the dialog.
 * The starting index comes from the preference's value, or from saved state after recreation. The
 * built-in title and positive button are blanked and onDialogClosed does nothing, so the accept
 * button is the only place a value is stored.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melmeria.mpcrc.R;

public class StepDialogFragment extends PreferenceDialogFragmentCompat {

    private static final String STATE_TYPE = "StepDialogFragment.VALUE";
    private RadioGroup mGroup;
    private Button mAccept;
    private int mType;
    private StepDialogPreference prefs;

    public StepDialogFragment() {
        // Empty constructor
    }

    /**
     * The base class uses the key under ARG_KEY to find the preference returned by getPreference.
     */
    public static StepDialogFragment newInstance(final String key) {
        final StepDialogFragment fragment = new StepDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = (StepDialogPreference) getPreference();
        // A fresh dialog starts from the stored value; a recreated one restores the index checked
        // when its state was saved.
        if (savedInstanceState == null) {
            mType = prefs.getValue();
        } else {
            mType = savedInstanceState.getInt(STATE_TYPE);
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.stepperf_dialog, null);
        mGroup = layout.findViewById(R.id.spTypeGroup);
        mAccept = layout.findViewById(R.id.spAcceptButton);

        // Each entry labels the child at the same position, so the group needs at least that many
        // RadioButton children.
        String[] steps = getContext().getResources().getStringArray(R.array.steps);
        for (int i = 0; i < steps.length; i++) {
            RadioButton step = (RadioButton) mGroup.getChildAt(i);
            step.setText(steps[i]);
        }
        ((RadioButton) mGroup.getChildAt(mType)).setChecked(true);

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepDialogPreference preference = (StepDialogPreference) getPreference();
                int newIndex = getCurrentValue();

                // A vetoing change listener keeps the old value, but the dialog closes either way.
                if (preference.callChangeListener(newIndex)) {
                    preference.setValue(newIndex);
                }
                dismiss();
            }
        });

        return layout;
    }

    /**
     * Returns -1 when nothing is checked, since findViewById(-1) is null and indexOfChild(null) is
     * -1.
     */
    private int getCurrentValue() {
        final int id = mGroup.getCheckedRadioButtonId();
        final RadioButton radioButton = mGroup.findViewById(id);

        return mGroup.indexOfChild(radioButton);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Empty text makes AlertDialog hide its built-in button and title.
        builder.setPositiveButton("", null);
        builder.setTitle("");
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // no-op
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the checked index rather than mType, keeping a choice not yet accepted across
        // recreation.
        outState.putInt(STATE_TYPE, getCurrentValue());
    }
}
