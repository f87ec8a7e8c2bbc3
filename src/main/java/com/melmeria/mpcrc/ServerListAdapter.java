/*
 * Shows a list of ServerInfo entries in a RecyclerView, one row each with the title, formatted
 * address, port and a selection marker. The selected row is tracked by the shared static
 * ServerInfo.selectedPosition, which add and remove keep aligned with list indices. Each row's
 * marker is shown only when its index equals that value. Click and long-click listeners are set
 * through setters and attached to rows when they bind. The adapter changes the caller's list in
 * place and notifies the RecyclerView after each change.
 */
package com.melmeria.mpcrc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServersListHolder> {
    /**
     * Kept as the exact list passed to the constructor, so add, remove and restore change the
     * caller's list too.
     */
    private ArrayList<ServerInfo> serverList;
    /**
     * Used only in bind, to resolve the address and port format strings.
     */
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    @Override
    public void onBindViewHolder(@NonNull ServersListHolder holder, int position) {
        ServerInfo serverItem = serverList.get(position);
        holder.bind(serverItem, position);
    }

    @NonNull
    @Override
    public ServersListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View serverListView = inflater.inflate(R.layout.servers_list_item, parent, false);

        return new ServersListHolder(serverListView);
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list directly, so every change to it must go through a
        // notify call.
        return serverList.size();
    }

    public class ServersListHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout serverItem;
        private TextView serverName;
        private TextView serverAddress;
        private TextView serverPort;
        private TextView serverSelectionIndicate;

        public ServersListHolder(@NonNull View itemView) {
            super(itemView);
            // The listeners are attached to this inner layout rather than to the whole item view.
            serverItem = itemView.findViewById(R.id.layoutServerItem);
            serverName = itemView.findViewById(R.id.textServerName);
            serverAddress = itemView.findViewById(R.id.textServerAddress);
            serverPort = itemView.findViewById(R.id.textServerPort);
            serverSelectionIndicate = itemView.findViewById(R.id.textServerSelected);
        }

        public void bind(ServerInfo server, final int position){
            serverName.setText(server.getTitle());
            serverAddress.setText(
                    context.getResources().getString(R.string.server_item_address, server.getIp()));
            serverPort.setText(
                    context.getResources().getString(R.string.server_item_port, server.getPort()));

            // Only the row whose index equals ServerInfo.selectedPosition shows the marker, so a
            // value of -1 hides it on every row.
            serverSelectionIndicate.setVisibility(position != ServerInfo.selectedPosition
                    ? TextView.INVISIBLE : TextView.VISIBLE);
            // A listener is attached only if one is set when the row binds; a row bound earlier
            // gets it only when it is bound again.
            if(mOnItemClickListener != null){
                serverItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the position captured at bind time, not a position looked up at
                        // click time.
                        mOnItemClickListener.onItemClick(v, position);
                    }
                });
            }

            if(mOnItemLongClickListener != null){
                serverItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return mOnItemLongClickListener.onItemLongClick(position);
                    }
                });
            }
        }
    }

    public ServerListAdapter(Context context, ArrayList<ServerInfo> serverInfos){
        this.context = context;
        serverList = serverInfos;
    }

    public void add(ServerInfo serverInfo) {
        // Adding to an empty list marks the first server as selected (index 0).
        if(serverList.isEmpty())
            ServerInfo.selectedPosition = 0;
        serverList.add(serverInfo);
        notifyItemInserted(serverList.size() - 1);
    }

    public void remove(int position) {
        // Keeps the selection on the same server: with 3 selected, removing 1 makes it 2, removing
        // 3 clears it to -1, and removing 5 leaves it at 3.
        if(position == ServerInfo.selectedPosition)
            ServerInfo.selectedPosition = -1;
        else if(position < ServerInfo.selectedPosition)
            ServerInfo.selectedPosition--;
        serverList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from position onward so each one's captured position and marker match
        // its new index.
        notifyItemRangeChanged(position, serverList.size());
    }

    public void restore(ServerInfo serverInfo){
        // Appends to the end like add, but leaves selectedPosition unchanged even if the list was
        // empty.
        serverList.add(serverList.size(), serverInfo);
        notifyItemInserted(serverList.size()-1);
    }

    public boolean contains(String ip, String port){
        // Linear scan with exact string matches on both IP and port; an empty list gives false.
        for (ServerInfo currentServer : serverList){
            if(currentServer.getIp().equals(ip) && currentServer.getPort().equals(port))
                return true;
        }
        return  false;
    }

    public ServerInfo get(int position) {
        return serverList.get(position);
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemLongClickListener{
        /**
         * The value is returned from onLongClick, so true consumes the long press.
         */
        boolean onItemLongClick(int position);
    }

    public void setOnLongItemClickListener(OnItemLongClickListener onItemLongClickListener){
        this.mOnItemLongClickListener = onItemLongClickListener;
    }
}
