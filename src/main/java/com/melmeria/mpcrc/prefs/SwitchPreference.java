/*
 * A SwitchPreferenceCompat whose switch widget is made non-clickable on every bind.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.melmeria.mpcrc.R;

public class SwitchPreference extends SwitchPreferenceCompat {

    public SwitchPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SwitchPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchPreference(final Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound layout must contain a view with the switchWidget id, or view is null and the
        // next call throws.
        View view = holder.findViewById(R.id.switchWidget);
        view.setClickable(false);
    }
}
