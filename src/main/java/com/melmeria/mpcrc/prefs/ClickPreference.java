/*
 * A switch preference that keeps SwitchPreferenceCompat's behaviour unchanged. Every constructor
 * chains to the four-argument one, and its one extra method logs the widget layout resource id.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.SwitchPreferenceCompat;

public class ClickPreference extends SwitchPreferenceCompat {
    public ClickPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ClickPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ClickPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickPreference(Context context) {
        this(context, null);
    }



    /**
     * Only logs the widget layout resource id.
     */
    public void logWidgetLayoutResource() {
        Log.i("sss", "" + getWidgetLayoutResource());
    }
}
