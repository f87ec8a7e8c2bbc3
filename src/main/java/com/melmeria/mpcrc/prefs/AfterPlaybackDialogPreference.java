/*
 * Preference row showing a title, a description and an icon for an integer choice from 0 to 4. The
 * integer is persisted under the preference's key and kept in mValueType. setValue(int) writes
 * both and redraws the icon once the row is bound. The dialog fragment for this preference reads
 * getValue to pre-check a choice and calls setValue on accept.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.melmeria.mpcrc.R;

public class AfterPlaybackDialogPreference extends DialogPreference {

    private String mTitleText;
    private String mDescriptionText;
    private int mDefaultValue;
    private TextView mDescriptionTextView;
    private ImageView mValueImage;
    private TextView mTitleTextView;
    private int mValueType;

    public AfterPlaybackDialogPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(R.layout.afterplaybackperf_layout);
        // Title and description come from the custom AfterPlaybackPreference attributes, and the
        // TypedArray is recycled right after reading them.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AfterPlaybackPreference, defStyleAttr, defStyleRes);
        mTitleText = a.getString(R.styleable.AfterPlaybackPreference_title);
        mDescriptionText = a.getString(R.styleable.AfterPlaybackPreference_description);
        a.recycle();
    }

    public AfterPlaybackDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AfterPlaybackDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AfterPlaybackDialogPreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // No dividers are drawn above or below this row.
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        mTitleTextView = holder.itemView.findViewById(R.id.tspTitle);
        mValueImage = holder.itemView.findViewById(R.id.tspIValue);
        mDescriptionTextView = holder.itemView.findViewById(R.id.tspDescription);

        mTitleTextView.setText(mTitleText);
        mDescriptionTextView.setText(mDescriptionText);
        // Binding applies the current value's icon. Before the first bind mValueImage is null, so
        // setValue(int) only stores.
        setValue();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The base class calls this only when XML declares a default; otherwise mDefaultValue
        // stays 0.
        mDefaultValue = a.getInt(index, 0);
        return mDefaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Reads the persisted int, falling back to the XML default, then stores it through
        // setValue, which persists it again.
        setValue(getPersistedInt(mDefaultValue));
    }

    private void setValue() {
        final Resources res = getContext().getResources();
        Drawable drawable = null;
        // A value of 0 leaves the drawable null and clears the image, and so do values outside 0
        // to 4.
        switch (mValueType) {
            case 0:
                break;
            case 1:
                drawable = res.getDrawable(R.drawable.icon_ap_next);
                break;
            case 2:
                drawable = res.getDrawable(R.drawable.icon_ap_close);
                break;
            case 3:
                drawable = res.getDrawable(R.drawable.icon_ap_monitor);
                break;
            case 4:
                drawable = res.getDrawable(R.drawable.icon_ap_shutdown);
                break;
        }
        mValueImage.setImageDrawable(drawable);
    }

    /**
     * Persists first, then remembers the value. The icon is redrawn only when a row view exists.
     */
    public void setValue(int value) {
        persistInt(value);
        mValueType = value;
        if (mValueImage != null) {
            setValue();
        }
    }

    public int getValue() {
        return mValueType;
    }
}
