/*
 * Loads the stored servers and the current one, then works out which list row matches the current
 * one by address and port and stores it in ServerInfo.selectedPosition. Adding, tapping,
 * long-pressing and undo each change the adapter or the selection and then call saveServers.
 * saveServers writes both the list and the current server, so the stored state follows every
 * change. Only the last removed server can be restored.
 */
package com.melmeria.mpcrc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import io.paperdb.Paper;

/**
 * The list of players' web interfaces. A tap makes a server the current one (stored under
 * "tag_book_current", which the control screen reads on resume); a long press removes one, with
 * an undo. The list itself is stored under "tag_book_servers".
 */
public class ServerListActivity extends BaseActivity {

    private static final String BOOK_SERVERS = "tag_book_servers";
    /**
     * Also read by PhoneStateReceiver to find where to send the pause and play commands.
     */
    private static final String BOOK_CURRENT = "tag_book_current";

    private ArrayList<ServerInfo> mServers;
    private ServerListAdapter mAdapter;
    /**
     * Each long press overwrites this, so undo brings back only the latest removal.
     */
    private ServerInfo mRemoved;
    private Button mUndoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_list_activity);
        Paper.init(this);

        // An empty list is used when nothing has been stored yet.
        mServers = Paper.book().read(BOOK_SERVERS, new ArrayList<ServerInfo>());
        // The selection is found again from the stored current server.
        ServerInfo current = Paper.book().read(BOOK_CURRENT);
        // Reset before the search, so a current server missing from the list leaves no row
        // selected. The loop does not stop at a match, so with equal entries the last one wins.
        ServerInfo.selectedPosition = -1;
        // The title is not compared; two entries match when both address and port are equal.
        for (int i = 0; current != null && i < mServers.size(); i++) {
            if (mServers.get(i).getIp().equals(current.getIp())
                    && mServers.get(i).getPort().equals(current.getPort()))
                ServerInfo.selectedPosition = i;
        }

        mAdapter = new ServerListAdapter(this, mServers);
        RecyclerView list = findViewById(R.id.listServers);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);

        final EditText name = findViewById(R.id.editServerName);
        final EditText address = findViewById(R.id.editServerAddress);
        final EditText port = findViewById(R.id.editServerPort);
        mUndoButton = findViewById(R.id.btnServerUndo);

        findViewById(R.id.btnServerAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                String ip = address.getText().toString().trim();
                String portText = port.getText().toString().trim();
                // An entry without an address or port is silently ignored, while the name is
                // optional and falls back to the address.
                if (ip.isEmpty() || portText.isEmpty())
                    return;
                if (mAdapter.contains(ip, portText)) {
                    Toast.makeText(ServerListActivity.this, R.string.server_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                String title = name.getText().toString().trim();
                mAdapter.add(new ServerInfo(title.isEmpty() ? ip : title, ip, portText));
                // The port field is left filled, so it can be reused for the next server.
                name.setText("");
                address.setText("");
                saveServers();
            }
        });

        mAdapter.setOnItemClickListener(new ServerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                doClickVibration();
                // Both the previously selected row and the tapped row are redrawn; -1 means there
                // was no earlier selection to redraw.
                int previous = ServerInfo.selectedPosition;
                ServerInfo.selectedPosition = position;
                if (previous >= 0)
                    mAdapter.notifyItemChanged(previous);
                mAdapter.notifyItemChanged(position);
                // Saving here makes the tapped server the stored current server.
                saveServers();
            }
        });

        mAdapter.setOnLongItemClickListener(new ServerListAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position) {
                doClickVibration();
                mRemoved = mAdapter.get(position);
                mAdapter.remove(position);
                // The undo button appears after a removal and is hidden again after one undo.
                mUndoButton.setVisibility(View.VISIBLE);
                saveServers();
                return true;
            }
        });

        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickVibration();
                mAdapter.restore(mRemoved);
                mUndoButton.setVisibility(View.GONE);
                saveServers();
            }
        });
    }

    /**
     * Stores the list and the current server; with no selection the current server is deleted,
     * so the control screen shows that none is set.
     */
    private void saveServers() {
        // The selected index must be within mServers here, or get throws.
        Paper.book().write(BOOK_SERVERS, mServers);
        if (ServerInfo.selectedPosition >= 0)
            Paper.book().write(BOOK_CURRENT, mServers.get(ServerInfo.selectedPosition));
        else
            Paper.book().delete(BOOK_CURRENT);
    }
}
