/*
 * Checks the server list screen with Paper as its store, and that the picked server is the one the
 * control screen commands. Rows are added through the name, address and port fields and the add
 * button, picked by click, removed by long click and put back by undo. The tag_book_servers and
 * tag_book_current keys hold the list and the current server, and ServerInfo.selectedPosition
 * holds the marked row index, -1 for none. Setup resets Paper and that index, then starts a
 * FakePlayer so the connecting test has something to answer.
 */
package com.melmeria.mpcrc;

import static com.melmeria.mpcrc.FakePlayer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    private FakePlayer player;

    @Before
    public void setUp() throws Exception {
        FakePlayer.resetPaper();
        player = new FakePlayer();
        player.variables(2, "clip.mkv", 0, 1000, 50, 0);
    }

    @After
    public void tearDown() {
        player.close();
    }

    /**
     * Fills the three fields and clicks add, the same path a user takes, so duplicate checks and
     * storing run as usual.
     */
    private static void add(ServerListActivity list, String name, String address, String port) {
        ((EditText) list.findViewById(R.id.editServerName)).setText(name);
        ((EditText) list.findViewById(R.id.editServerAddress)).setText(address);
        ((EditText) list.findViewById(R.id.editServerPort)).setText(port);
        list.findViewById(R.id.btnServerAdd).performClick();
    }

    private static View row(ServerListActivity list, int position) {
        RecyclerView view = list.findViewById(R.id.listServers);
        // RecyclerView binds its view holders only in layout, so it is measured and laid out at
        // 1080×1920 first; without this, findViewHolderForAdapterPosition would have no holder.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(ServerListActivity list) {
        return ((RecyclerView) list.findViewById(R.id.listServers)).getAdapter().getItemCount();
    }

    private static boolean isMarked(ServerListActivity list, int position) {
        return row(list, position).findViewById(R.id.textServerSelected).getVisibility() == View.VISIBLE;
    }

    /**
     * Port of the stored current server, or null when none is stored.
     */
    private static String currentPort() {
        ServerInfo current = Paper.book().read("tag_book_current");
        return current == null ? null : current.getPort();
    }

    @Test
    public void pickedServerIsTheOneTheControlScreenCommands() {
        // The control screen opens the list through an intent and is then paused and stopped, as
        // when the list covers it.
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        control.get().findViewById(R.id.btnServerList).performClick();
        Intent open = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), open.getComponent().getClassName());
        control.pause().stop();

        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, open).setup().get();
        // The first added server is marked; clicking the second row moves the mark to it.
        add(list, "Desk", "127.0.0.1", "1");
        add(list, "Laptop", "127.0.0.1", player.port());
        assertEquals("Laptop", ((TextView) row(list, 1).findViewById(R.id.textServerName)).getText().toString());
        assertEquals(true, isMarked(list, 0));
        row(list, 1).performClick();
        assertEquals(false, isMarked(list, 0));
        assertEquals(true, isMarked(list, 1));

        // Restarting the control screen makes it read the newly picked server, so play/pause
        // reaches this player as 889.
        control.restart().resume();
        ControlActivity activity = control.get();
        idleUntil(() -> activity.findViewById(R.id.btnPlayPause).isEnabled());
        activity.findViewById(R.id.btnPlayPause).performClick();
        idleUntil(() -> player.received("/command.html?wm_command=889"));
    }

    @Test
    public void sameAddressAndPortAreRefused() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Same address and port is refused with a toast whatever the name; a different port is
        // accepted.
        add(list, "A", "127.0.0.1", "13579");
        add(list, "B", "127.0.0.1", "13579");
        assertEquals(1, rows(list));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_exists), ShadowToast.getTextOfLatestToast());
        add(list, "C", "127.0.0.1", "13580");
        assertEquals(2, rows(list));
    }

    @Test
    public void removalKeepsTheCurrentServerAndUndoPutsARowBack() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        add(list, "A", "127.0.0.1", "1");
        add(list, "B", "127.0.0.1", "2");
        add(list, "C", "127.0.0.1", "3");
        // Picking B makes port 2 the current server.
        row(list, 1).performClick();
        assertEquals("2", currentPort());

        // Removing a row after the current one leaves index 1; removing one before it shifts the
        // index to 0, while port 2 stays current.
        row(list, 2).performLongClick();   // after the current one
        assertEquals(1, ServerInfo.selectedPosition);
        row(list, 0).performLongClick();   // before it
        assertEquals(0, ServerInfo.selectedPosition);
        assertEquals(true, isMarked(list, 0));
        assertEquals("2", currentPort());

        View undo = list.findViewById(R.id.btnServerUndo);
        // Undo puts back the last removed row, A with port 1, at list index 1, after B.
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        assertEquals(2, rows(list));
        assertEquals("1", ((ServerInfo) Paper.book().<java.util.List<ServerInfo>>read("tag_book_servers").get(1)).getPort());

        // Removing the current row clears both the index and the stored server, so the control
        // screen shows its without-server text.
        row(list, 0).performLongClick();   // the current one
        assertEquals(-1, ServerInfo.selectedPosition);
        assertNull(currentPort());
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.control_wo_server),
                ((TextView) control.findViewById(R.id.textFileName)).getText().toString());
    }

    @Test
    public void listAndSelectionSurviveARestart() {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        add(list, "A", "127.0.0.1", "1");
        add(list, "B", "127.0.0.1", "2");
        row(list, 1).performClick();

        // Resetting the static index simulates a fresh process; the new screen must rebuild the
        // mark from the stored current server.
        ServerInfo.selectedPosition = -1;
        ServerListActivity again = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        assertEquals(2, rows(again));
        assertEquals("B", ((TextView) row(again, 1).findViewById(R.id.textServerName)).getText().toString());
        assertEquals(true, isMarked(again, 1));
        assertEquals(false, isMarked(again, 0));
    }
}
