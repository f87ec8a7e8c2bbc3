package com.melmeria.mpcrc;

import android.content.Context;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class Utils {
    private static RequestQueue sRequestQueue;

    /* Convert the current media time (milliseconds) to human readable time(HH:MM:SS) */
    public static String millisToTime(double time){
        long seconds = Math.round(time/1000);
        // Seconds are rounded and hours wrap at 24, e.g. 90,061,000 ms gives 01:01:01.
        int hours = (int)seconds/3600 % 24;
        int minutes = (int)seconds/60 % 60;
        int secs = (int)seconds%60;

        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    /* Convert dp to px */
    public static float dptopx(Context context, float dp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline, e.g. 8 dp at 480 dpi gives 24 px.
        return dp * (metrics.densityDpi/160f);
    }

    /* The app's one request queue for senders without a screen's own queue, on the application's
       context, so no sender leaves threads or a context behind */
    public static RequestQueue requestQueue(Context context){
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

}
