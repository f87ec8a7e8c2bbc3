package com.melmeria.mpcrc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Common base of the app's screens: the theme and keep-screen-on settings, and the press
 * feedback (animation and vibration) of the buttons.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shared by every screen; set from "clickvibration" whenever a screen is created and by the
     * settings screen when the switch changes.
     */
    private static boolean sVibrationOn = true;
    private boolean mDarkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the views are created, so a recreate() applies a change.
        setDarkTheme(getPreferences().getBoolean("theme", getResources().getBoolean(R.bool.default_dark_theme)));
        setTheme(mDarkTheme ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setVibrationOn(getPreferences().getBoolean("clickvibration", getResources().getBoolean(R.bool.default_vibration)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getPreferences().getBoolean("alwayson", getResources().getBoolean(R.bool.default_keep_screen_on)))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The default preferences, which the settings screen writes.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isDarkTheme() {
        return mDarkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        mDarkTheme = darkTheme;
    }

    public static void setVibrationOn(boolean vibrationOn) {
        sVibrationOn = vibrationOn;
    }

    /**
     * A short shrink and return of the pressed view; a null view is skipped.
     */
    public void doClickAnimation(final View view) {
        if (view == null)
            return;
        view.animate().scaleX(0.85f).scaleY(0.85f).setDuration(60).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(60);
            }
        });
    }

    public void doClickVibration() {
        doClickVibration(true);
    }

    /**
     * Vibrates briefly when asked to and when click vibration is on.
     */
    public void doClickVibration(boolean vibration) {
        if (vibration && sVibrationOn) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
        }
    }
}
