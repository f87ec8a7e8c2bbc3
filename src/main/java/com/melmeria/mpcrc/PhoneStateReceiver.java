/*
 * Reacts to phone-state broadcasts. When the phone rings and "ringstop" is on, it sends the pause
 * command to the stored current server and records in Paper that the ring paused playback. When
 * the phone goes idle with that record set, it clears the record and, if "afterring" is on, sends
 * the play command. Other states, such as off-hook, do nothing. The record lives in Paper because
 * each broadcast may reach a new receiver instance.
 */
package com.melmeria.mpcrc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import io.paperdb.Paper;

/**
 * Pauses the current server's player when the phone rings ("ringstop") and, when the call that
 * paused it ends, plays again ("afterring"). SettingsFragment copies both settings into Paper.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String COMMAND_PLAY = "887";
    private static final String COMMAND_PAUSE = "888";
    private static final String BOOK_PAUSED = "paused_by_ring";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialized on each broadcast, since the receiver can run without any screen having done
        // it.
        Paper.init(context);
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (Paper.book().read("ringstop", false)) {
                sendCommand(context, COMMAND_PAUSE);
                // The flag is set whether or not the pause request succeeds.
                Paper.book().write(BOOK_PAUSED, true);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (Paper.book().read(BOOK_PAUSED, false)) {
                // It is cleared before play is sent, so a second idle broadcast does not send play
                // again.
                Paper.book().write(BOOK_PAUSED, false);
                if (Paper.book().read("afterring", false))
                    sendCommand(context, COMMAND_PLAY);
            }
        }
    }

    private void sendCommand(Context context, String command) {
        // This is the server chosen on the server list screen; with none chosen, no request is
        // sent.
        ServerInfo server = Paper.book().read("tag_book_current");
        if (server == null)
            return;
        String url = "http://" + server.getIp() + ":" + server.getPort() + "/command.html?wm_command=" + command;
        // Both listeners are null, so the answer and any error go unobserved.
        Utils.requestQueue(context).add(new StringRequest(Request.Method.GET, url, null, null));
    }
}
