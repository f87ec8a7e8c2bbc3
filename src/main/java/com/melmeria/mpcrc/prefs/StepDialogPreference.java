/*
 * A dialog-backed preference that stores an integer index and shows the matching entry of the
 * steps string array as its value text. The title and description come from the StepPreference
 * styled attributes when the object is built, and are written into the row's text views each time
 * the row is bound. setValue persists the index and caches its label. A value set before the first
 * bind is therefore shown when the row is next bound.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.melmeria.mpcrc.R;

public class StepDialogPreference extends DialogPreference {

    private String mTitleText;
    private String mDescriptionText;
    /**
     * Label looked up for the current index, kept so that a later bind can show it.
     */
    private String mValueText;
    private TextView mTitleTextView;
    private TextView mValueTextView;
    private TextView mDescriptionTextView;

    /**
     * Raw index last passed to setValue, returned by getValue.
     */
    private int mValueType;
    /**
     * Starts at 0 until onGetDefaultValue stores the XML default.
     */
    private int mDefaultValue;

    public StepDialogPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.timestepperf_layout);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepPreference,
                defStyleAttr, defStyleRes);
        mTitleText = a.getString(R.styleable.StepPreference_title);
        mDescriptionText = a.getString(R.styleable.StepPreference_description);
        // The TypedArray has to be recycled once both strings are read.
        a.recycle();
    }

    public StepDialogPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StepDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepDialogPreference(final Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Suppresses the list dividers above and below this row.
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);

        mTitleTextView = (TextView) holder.findViewById(R.id.tspTitle);
        mValueTextView = (TextView) holder.findViewById(R.id.tspValue);
        mDescriptionTextView = (TextView) holder.findViewById(R.id.tspDescription);
        mTitleTextView.setText(mTitleText);
        mDescriptionTextView.setText(mDescriptionText);

        setValueText();
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        mDefaultValue = a.getInt(index, 0);
        return mDefaultValue;
    }

    @Override
    protected void onSetInitialValue(final Object defaultValue) {
        // Ignores the defaultValue argument and falls back to the field set in onGetDefaultValue
        // when nothing has been persisted yet.
        setValue(getPersistedInt(mDefaultValue));
    }

    private void setValueText() {
        mValueTextView.setText(mValueText);
    }

    public void setValue(final int value) {
        persistInt(value);
        String[] steps = getContext().getResources().getStringArray(R.array.steps);
        // value must be a valid index into the steps array; for example, 2 picks its third entry.
        mValueText = steps[value];
        mValueType = value;
        // The view stays null until the first bind, and onBindViewHolder then shows the cached
        // label itself.
        if (mValueTextView != null) {
            setValueText();
        }
    }

    public int getValue() {
        return mValueType;
    }

}
