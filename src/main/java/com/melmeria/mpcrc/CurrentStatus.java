/*
 * Runs two independent polls of the player, one for status and one for the preview image, on a
 * main-thread Handler through one Volley queue. Each poll is a Runnable that sends one tagged
 * request to the URL that is current at that moment. When the answer or error arrives, the next
 * run is scheduled POLL_INTERVAL later, so only one request per poll is in flight at a time. A
 * stop call clears the URL, removes the queued Runnable and cancels the tagged requests. Callbacks
 * for a URL that is no longer current are dropped. Connection status goes to the listener only
 * when it changes; parsed variables and images go to it on every answer.
 */
package com.melmeria.mpcrc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Polls the player's web interface about once a second: variables.html for the connection,
 * playback state, file, position and volume, and snapshot.jpg for the preview image.
 */
public class CurrentStatus {

    /**
     * Status codes passed to onStatusSuccess.
     */
    public static final int STATUS_NO_SERVER = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_NOT_RESPONDING = 2;
    public static final int STATUS_CONNECTED = 3;

    /**
     * Delay counted from each answer or error, not from the request. With a player that takes 200
     * ms to answer, requests go out about every 1.2 s.
     */
    private static final long POLL_INTERVAL = 1000;
    /**
     * These request tags let cancelAll stop one poll's pending requests without touching the other
     * poll.
     */
    private static final Object STATUS_TAG = new Object();
    private static final Object PREVIEW_TAG = new Object();

    private final Context mContext;
    private final RequestQueue mQueue;
    /**
     * Both polls and their rescheduling run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null. The polls keep running while it is null, and only the reports are skipped.
     */
    private OnStatusChangeListener mListener;

    private String mStatusURL;
    private String mPreviewURL;
    /**
     * -1 matches none of the status codes, so the first setStatus after a start or stop is always
     * reported.
     */
    private int mStatus = -1;

    /**
     * onStatusSuccess receives the STATUS_ codes; the other methods receive values parsed from
     * variables.html or the decoded snapshot.
     */
    public interface OnStatusChangeListener {
        void onStatusSuccess(int code);

        void onStateChange(int state);

        void onFileNameChange(String fileName);

        void onPositionChange(String position, int progress, String duration, int durationSeek);

        void onPreviewChange(Drawable drawable);

        void onVolumeChange(int volume, boolean isMuted);
    }

    public CurrentStatus(Context context) {
        mContext = context;
        mQueue = Utils.requestQueue(context);
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        mListener = listener;
    }

    /**
     * Reports 0 at once for an empty address; otherwise reports 1 and polls until
     * stopStatusUpdate, reporting 3 while the player answers and 2 while it does not.
     */
    public void startStatusUpdate(String address, String port) {
        // Stopping first means that restarting for another server leaves no queued poll or pending
        // request for the old one.
        stopStatusUpdate();
        if (address == null || address.isEmpty()) {
            setStatus(STATUS_NO_SERVER);
            return;
        }
        setStatus(STATUS_CONNECTING);
        mStatusURL = "http://" + address + ":" + port + "/variables.html";
        // The first request goes out on a later turn of the main loop, not inside this call.
        mHandler.post(mStatusPoll);
    }

    public void stopStatusUpdate() {
        // Nulling the URL makes a queued run return at once. It also makes an answer to an earlier
        // request fail the url.equals check, so that answer neither reports nor reschedules.
        mStatusURL = null;
        // Resetting to -1 makes the next start report CONNECTING again, even if the last reported
        // status was the same.
        mStatus = -1;
        mHandler.removeCallbacks(mStatusPoll);
        mQueue.cancelAll(STATUS_TAG);
    }

    public void startPreviewUpdate(String address, String port) {
        stopPreviewUpdate();
        // Unlike the status poll, an empty address reports nothing here; the preview just stays
        // stopped.
        if (address == null || address.isEmpty())
            return;
        mPreviewURL = "http://" + address + ":" + port + "/snapshot.jpg";
        mHandler.post(mPreviewPoll);
    }

    public void stopPreviewUpdate() {
        mPreviewURL = null;
        mHandler.removeCallbacks(mPreviewPoll);
        mQueue.cancelAll(PREVIEW_TAG);
    }

    private void setStatus(int status) {
        // Reported on a change only, so the screen is not reset on every poll.
        if (status != mStatus && mListener != null)
            mListener.onStatusSuccess(status);
        // mStatus changes even when there is no listener, so a listener set later hears nothing
        // until the status changes again.
        mStatus = status;
    }

    private final Runnable mStatusPoll = new Runnable() {
        @Override
        public void run() {
            // Captures the URL the request belongs to. For example, if the player at A is polled
            // and startStatusUpdate switches to B before A answers, A's answer does not equal
            // mStatusURL and is dropped, so only B's chain of polls keeps running.
            final String url = mStatusURL;
            if (url == null)
                return;
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!url.equals(mStatusURL))
                                return;
                            setStatus(STATUS_CONNECTED);
                            // Parsing is skipped without a listener, because parseVariables calls
                            // it without a null check.
                            if (mListener != null)
                                parseVariables(Jsoup.parse(response));
                            // The next poll is scheduled only after this answer, which keeps the
                            // one-request-at-a-time rule.
                            mHandler.postDelayed(mStatusPoll, POLL_INTERVAL);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!url.equals(mStatusURL))
                        return;
                    // Errors also reschedule, so polling goes on while the player is down, and
                    // status flips back to 3 on its next answer.
                    setStatus(STATUS_NOT_RESPONDING);
                    mHandler.postDelayed(mStatusPoll, POLL_INTERVAL);
                }
            });
            request.setTag(STATUS_TAG);
            mQueue.add(request);
        }
    };

    private void parseVariables(Document page) {
        // Each value is looked up by element id in variables.html. Missing or non-numeric values
        // come out as "" or 0 instead of failing.
        mListener.onStateChange(intOf(page, "state"));
        mListener.onFileNameChange(textOf(page, "filepath"));
        mListener.onPositionChange(textOf(page, "positionstring"), intOf(page, "position"),
                textOf(page, "durationstring"), intOf(page, "duration"));
        // Mute counts as on only when the muted element reads exactly 1 after trimming.
        mListener.onVolumeChange(intOf(page, "volumelevel"), intOf(page, "muted") == 1);
    }

    private static String textOf(Document page, String id) {
        Element element = page.getElementById(id);
        // A missing element gives an empty string, not null.
        return element == null ? "" : element.text();
    }

    private static int intOf(Document page, String id) {
        try {
            // For example, " 42 " trims to 42, while an empty or missing element throws
            // NumberFormatException and becomes 0.
            return Integer.parseInt(textOf(page, id).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private final Runnable mPreviewPoll = new Runnable() {
        @Override
        public void run() {
            final String url = mPreviewURL;
            if (url == null)
                return;
            // A maximum width and height of 0 lets Volley decode the snapshot at full size.
            // RGB_565 uses two bytes per pixel and has no alpha channel.
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (!url.equals(mPreviewURL))
                        return;
                    if (mListener != null)
                        mListener.onPreviewChange(new BitmapDrawable(mContext.getResources(), bitmap));
                    // Each image replaces the previous one through onPreviewChange before the next
                    // request is scheduled.
                    mHandler.postDelayed(mPreviewPoll, POLL_INTERVAL);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed snapshot is retried after the same interval, with no status change
                    // and no report to the listener.
                    if (url.equals(mPreviewURL))
                        mHandler.postDelayed(mPreviewPoll, POLL_INTERVAL);
                }
            });
            request.setTag(PREVIEW_TAG);
            mQueue.add(request);
        }
    };
}
