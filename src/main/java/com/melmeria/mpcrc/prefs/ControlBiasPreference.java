/*
 * Preference row whose seek bar picks an integer between minValue and maxValue in steps of
 * spacingValue, all read from custom XML attributes. The bar works in step units, so progress p
 * stands for minValue + p * spacingValue. The label shows a signed offset from 50 rather than the
 * raw value and is redrawn while the user drags. The value is persisted only when tracking stops.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.melmeria.mpcrc.R;

public class ControlBiasPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Current value in real units, not in bar progress.
     */
    int newValue = 0;
    private String title;
    private String description;
    private int minValue = 0;
    private int maxValue = 100;
    private int spacingValue = 1;
    private int defaultValue = 0;
    private SeekBar mSeekbar;
    private TextView mTitle;
    private TextView mValue;
    private TextView mDescription;

    public ControlBiasPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setLayoutResource(R.layout.seekbarpref_layout);

        // Range and spacing default to 0, 100 and 1; spacingValue divides in onBindViewHolder, so
        // it must not be 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlBiasPreference, defStyle, defStyleRes);
        minValue = a.getInt(R.styleable.ControlBiasPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.ControlBiasPreference_maxValue, 100);
        spacingValue = a.getInt(R.styleable.ControlBiasPreference_spacing, 1);
        title = a.getString(R.styleable.ControlBiasPreference_title);
        description = a.getString(R.styleable.ControlBiasPreference_description);
        a.recycle();
    }

    public ControlBiasPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ControlBiasPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlBiasPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Kept so onSetInitialValue can fall back to the XML default.
        defaultValue = a.getInt(index, 0);
        return defaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Uses the passed default if it is an Integer, else the stored one, and lets a persisted
        // value override both.
        newValue = defaultValue instanceof Integer ? (Integer) defaultValue : this.defaultValue;
        newValue = getPersistedInt(newValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The row itself takes no clicks, leaving touches to the seek bar.
        holder.itemView.setClickable(false);
        holder.setDividerAllowedAbove(false);
        mSeekbar = holder.itemView.findViewById(R.id.sbpSeekbar);
        mTitle = holder.itemView.findViewById(R.id.sbpTitle);
        mValue = holder.itemView.findViewById(R.id.seekbar_value);
        mDescription = holder.itemView.findViewById(R.id.sbpDescription);

        mSeekbar.setOnSeekBarChangeListener(this);

        mTitle.setText(title);
        mDescription.setText(description);
        // Example: min 0, max 100 and spacing 5 give a bar max of 20, and value 35 gives progress
        // 7. Integer division truncates values between steps.
        mSeekbar.setMax((maxValue - minValue) / spacingValue);
        mSeekbar.setProgress((newValue - minValue) / spacingValue);

        holder.itemView.setEnabled(isEnabled());

        mValue.setText(getValueLabel(newValue));
    }

    /**
     * Below 50 the label is "+ " then (50 - i) / 5, so 35 gives "+ 3". Above 50 it is "- " then i
     * / 5 - 10, so 65 gives "- 3". Exactly 50 gives "0".
     */
    private String getValueLabel(int i) {
        if (i < 50) {
            return "+ " + ((50 - i) / 5 );
        } else if (i > 50) {
            return "- " + (((i) / 5) - 10);
        }
        return "0";
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips programmatic changes such as setProgress during binding, which sets the label
        // itself.
        if (!fromUser) return;

        mValue.setText(getValueLabel(minValue + (progress * spacingValue)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No use
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts progress back to real units and persists it, so the stored value changes only
        // when tracking stops.
        newValue = minValue + (seekBar.getProgress() * spacingValue);
        persistInt(newValue);
    }
}
