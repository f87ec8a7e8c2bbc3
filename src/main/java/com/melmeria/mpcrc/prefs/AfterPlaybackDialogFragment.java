/*
 * Shows the dialog for an AfterPlaybackDialogPreference: a radio group of choices indexed 0 to 4
 * and an accept button. The starting index comes from the preference's value, or from saved state
 * after recreation. On accept, the index is written back through the preference and sent to the
 * current server as HTTP GETs to /command.html. The first request always carries
 * COMMAND_AFTER_NOTHING, and the chosen command follows only after it succeeds. The built-in title
 * and positive button are blanked and onDialogClosed does nothing, so the accept button is the
 * only place a value is stored.
 */
package com.melmeria.mpcrc.prefs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.melmeria.mpcrc.R;
import com.melmeria.mpcrc.ServerInfo;
import com.melmeria.mpcrc.Utils;

import io.paperdb.Paper;

import java.util.Timer;

public class AfterPlaybackDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Bundle key under which the checked index survives recreation.
     */
    private static final String STATE_TYPE = "AfterPlaybackDialogFragment.VALUE";
    private RadioGroup mGroup;
    private Timer mAfterTimer;
    /**
     * Index of the radio button to check when the view is built, taken from the preference or from
     * saved state.
     */
    private int mType;
    /**
     * Codes sent as the wm_command query parameter; the accept handler maps radio indices 0 to 4
     * to them in this order.
     */
    private static final String COMMAND_AFTER_NOTHING = "948";
    private static final String COMMAND_AFTER_NEXTFILE = "947";
    private static final String COMMAND_AFTER_CLOSE = "912";
    private static final String COMMAND_AFTER_TURNOFF = "918";
    private static final String COMMAND_AFTER_SHUTDOWN = "915";
    /**
     * The preference this dialog edits, cast from getPreference in onCreate.
     */
    private AfterPlaybackDialogPreference prefs;

    public AfterPlaybackDialogFragment() {
        // Empty constructor
    }

    /**
     * The base class finds the preference by the key stored under ARG_KEY, so getPreference
     * depends on arguments built this way.
     */
    public static AfterPlaybackDialogFragment newInstance(final String key) {
        final AfterPlaybackDialogFragment fragment = new AfterPlaybackDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = (AfterPlaybackDialogPreference) getPreference();
        // A fresh dialog starts from the stored value; a recreated one restores the index checked
        // when its state was saved.
        if (savedInstanceState == null) {
            mType = prefs.getValue();
        } else {
            mType = savedInstanceState.getInt(STATE_TYPE);
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.control_afterplayback_fragment, null);
        // The Paper entry after_playback, 0 when absent, pre-checks a button by id. The later
        // check of the child at mType replaces it, since a radio group keeps a single button
        // checked.
        int after_playback = Paper.book().read("after_playback", 0);

        mGroup = layout.findViewById(R.id.rgAfterPlaybackCases);
        Button btnAfterPlaybackAccept = layout.findViewById(R.id.btnAfterPlaybackAccept);
        // Values outside 0 to 4 check nothing here.
        switch (after_playback){
            case 0:
                ((RadioButton) layout.findViewById(R.id.rbAfterPlaybackNothing)).setChecked(true);
                break;
            case 1:
                ((RadioButton) layout.findViewById(R.id.rbAfterPlaybackNextFile)).setChecked(true);
                break;
            case 2:
                ((RadioButton) layout.findViewById(R.id.rbAfterPlaybackExit)).setChecked(true);
                break;
            case 3:
                ((RadioButton) layout.findViewById(R.id.rbAfterPlaybackOffMonitor)).setChecked(true);
                break;
            case 4:
                ((RadioButton) layout.findViewById(R.id.rbAfterPlaybackShutdown)).setChecked(true);
                break;
        }
        // Each ap_cases entry labels the child at the same position. The group needs at least that
        // many RadioButton children, or getChildAt returns null.
        String[] steps = getContext().getResources().getStringArray(R.array.ap_cases);
        for(int i = 0; i < steps.length; i++) {
            RadioButton step = (RadioButton) mGroup.getChildAt(i);
            step.setText(steps[i]);
        }
        ((RadioButton) mGroup.getChildAt(mType)).setChecked(true);

        btnAfterPlaybackAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AfterPlaybackDialogPreference preference = (AfterPlaybackDialogPreference) getPreference();
                int newIndex = getCurrentValue();

                // A listener can veto the new index, which skips storing it. The commands below
                // are still sent either way.
                if (preference.callChangeListener(newIndex)) {
                    preference.setValue(newIndex);
                }

                ServerInfo currentServer = Paper.book().read("tag_book_current");
                String ip = currentServer != null ? currentServer.getIp() : "";
                String port = currentServer != null ? currentServer.getPort() : "";
                final String url = "http://" + ip + ":" + port + "/command.html";

                // An index outside 0 to 4, such as -1 from getCurrentValue when nothing is
                // checked, leaves cmd empty.
                String cmd = "";
                switch (newIndex) {
                    case 0:
                        cmd = COMMAND_AFTER_NOTHING;
                        break;
                    case 1:
                        cmd = COMMAND_AFTER_NEXTFILE;
                        break;
                    case 2:
                        cmd = COMMAND_AFTER_CLOSE;
                        break;
                    case 3:
                        cmd = COMMAND_AFTER_TURNOFF;
                        break;
                    case 4:
                        cmd = COMMAND_AFTER_SHUTDOWN;
                        break;
                }
                // The queue is captured by the callbacks below, so it must stay effectively final.
                RequestQueue queue = Utils.requestQueue(getContext());

                final String chosenCommand = cmd;
                // A Handler built here posts to this thread's looper, so the requests are queued
                // only after dismiss() below has run.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        final String nothingUrl = url + "?wm_command=" + COMMAND_AFTER_NOTHING;
                        final StringRequest after_playback_nothing = new StringRequest(Request.Method.GET, nothingUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("AfterPlayback", "Playback: Nothing");
                                        // The chosen command goes out only after this first
                                        // request succeeds. A failure reaches the null error
                                        // listener and nothing more is sent. Choosing NOTHING
                                        // sends a single request.
                                        if(!chosenCommand.equals(COMMAND_AFTER_NOTHING)){
                                            String chosenUrl = url + "?wm_command=" + chosenCommand;
                                            // With null listeners, the response and any error of
                                            // this second request are dropped.
                                            StringRequest stringRequest = new StringRequest(Request.Method.GET, chosenUrl, null, null);
                                            queue.add(stringRequest);
                                        }
                                    }
                                },
                                null);
                        queue.add(after_playback_nothing);
                    }
                });

                // Dismissal does not wait for the network, and the posted work reads no dialog
                // state.
                dismiss();

            }
        });

        return layout;
    }

    /**
     * Returns the checked button's position in the group. With nothing checked the id is -1,
     * findViewById returns null and indexOfChild returns -1.
     */
    private int getCurrentValue() {
        final int id = mGroup.getCheckedRadioButtonId();
        final RadioButton radioButton = mGroup.findViewById(id);

        return mGroup.indexOfChild(radioButton);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Empty text makes AlertDialog hide its built-in button and title, leaving the layout's
        // own accept button.
        builder.setPositiveButton("", null);
        builder.setTitle("");
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // no-op
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the currently checked index rather than mType, so a choice not yet accepted
        // survives rotation.
        outState.putInt(STATE_TYPE, getCurrentValue());
    }
}
