/*
 * A dialog preference that persists a duration as one int of total seconds and shows it as minutes
 * and seconds through the fixedstep_value string. The title and description come from the
 * TimeStepPreference styled attributes when the object is built. Binding fills the row, fades its
 * content in when the preference is enabled and hides it at once when it is disabled. setValue
 * splits the total into the minutes and seconds fields that TimeStepDialogFragment reads to seed
 * its pickers.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.melmeria.mpcrc.R;

public class TimeStepDialogPreference extends DialogPreference {

    private String mTitleText;
    private String mDescriptionText;
    private TextView mTitleTextView;
    private TextView mValueTextView;
    private TextView mDescriptionTextView;

    /**
     * Derived by setValue from the persisted total; they are never persisted on their own.
     */
    private int mMinutesValue;
    private int mSecondsValue;
    /**
     * Starts at 0 until onGetDefaultValue stores the XML default.
     */
    private int mDefaultValue;

    public TimeStepDialogPreference(final Context context, final AttributeSet attrs,
                                    final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.timestepperf_layout);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeStepPreference,
                defStyleAttr, defStyleRes);
        mTitleText = a.getString(R.styleable.TimeStepPreference_title);
        mDescriptionText = a.getString(R.styleable.TimeStepPreference_description);
        a.recycle();
    }

    public TimeStepDialogPreference(final Context context, final AttributeSet attrs,
                                    final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimeStepDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeStepDialogPreference(final Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        // The parent of this layout is cast to ConstraintLayout below, so the row layout has to
        // nest it inside one.
        ConstraintLayout layout = holder.itemView.findViewById(R.id.tspConstraint);

        mTitleTextView = (TextView) holder.findViewById(R.id.tspTitle);
        mValueTextView = (TextView) holder.findViewById(R.id.tspValue);
        mDescriptionTextView = (TextView) holder.findViewById(R.id.tspDescription);
        mTitleTextView.setText(mTitleText);
        mDescriptionTextView.setText(mDescriptionText);

        Transition fade = new Fade();
        fade.addTarget(layout);
        // The transition is started before the visibility change below, so that change is animated
        // by the fade.
        TransitionManager.beginDelayedTransition((ConstraintLayout) layout.getParent(), fade);
        if (this.isEnabled()) {
            // When enabled, the content appears after a 300 ms delay and fades in over 700 ms;
            // when disabled, a zero delay and duration make it vanish at once.
            fade.setStartDelay(300).setDuration(700);
            layout.setVisibility(View.VISIBLE);
        } else {
            fade.setStartDelay(0).setDuration(0);
            layout.setVisibility(View.GONE);
        }

        setValueText();
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        mDefaultValue = a.getInt(index, 0);
        return mDefaultValue;
    }

    @Override
    protected void onSetInitialValue(final Object defaultValue) {
        // Falls back to the field set in onGetDefaultValue when nothing has been persisted yet.
        setValue(getPersistedInt(mDefaultValue));
    }

    private void setValueText() {
        // Passes the minutes and seconds as plain strings with no zero padding; for example, a
        // total of 150 gives "2" and "30".
        mValueTextView.setText(getContext().getResources().getString(R.string.fixedstep_value,
                String.valueOf(mMinutesValue), String.valueOf(mSecondsValue)));
    }

    public void setValue(final int value) {
        // For example, 150 gives 2 minutes and 30 seconds. The % 60 wraps the minutes, so 3600
        // seconds would show as 0 minutes and 0 seconds.
        mMinutesValue = (value / 60) % 60;
        mSecondsValue = value % 60;
        persistInt(value);
        // The view stays null until the first bind, and onBindViewHolder then shows the text
        // itself.
        if (mValueTextView != null) {
            setValueText();
        }
    }

    public int getMinutesValue() {
        return mMinutesValue;
    }

    public int getSecondsValue() {
        return mSecondsValue;
    }

}
