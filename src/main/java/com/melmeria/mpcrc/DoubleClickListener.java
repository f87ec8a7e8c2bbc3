package com.melmeria.mpcrc;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that calls onDoubleClick when a second click follows the first within
 * DOUBLE_CLICK_TIME milliseconds. A single click does nothing.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME = 300;
    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();
        if (mLastClickTime != 0 && clickTime - mLastClickTime < DOUBLE_CLICK_TIME) {
            // A third click starts a new pair rather than counting as another double click.
            mLastClickTime = 0;
            onDoubleClick();
        } else {
            mLastClickTime = clickTime;
        }
    }

    public abstract void onDoubleClick();
}
