/*
 * Backs a RecyclerView with two private lists: the full channel set and the subset currently
 * shown. updateList replaces both and drops any filter, filter rebuilds the shown subset from the
 * full set, and setSelectedChannel marks one channel; each triggers a full rebind. Binding reads
 * only the shown list, so positions refer to the filtered rows. The click listener receives the
 * Channel object itself, never a position.
 */
package com.evvaren.meytamplayer.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvaren.meytamplayer.R;
import com.evvaren.meytamplayer.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The drawer's channel rows. filter narrows the shown rows by name; the playing channel is marked
 * as selected. A tap hands the row's Channel to the listener.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }

    // Own copies: the caller refills the list it built this adapter over and passes it back to
    // updateList.
    private final List<Channel> allChannels = new ArrayList<>();
    /**
     * Always holds entries of allChannels in the same order, either all of them or those matching
     * the last filter.
     */
    private final List<Channel> shownChannels = new ArrayList<>();
    private final OnChannelClickListener listener;

    /**
     * Compared by reference, so an equal-looking Channel from a reloaded list marks nothing until
     * it is set again; null marks no row.
     */
    private Channel selectedChannel;

    public ChannelAdapter(List<Channel> channels, OnChannelClickListener listener) {
        this.listener = listener;
        updateList(channels);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateList(List<Channel> channels) {
        // Resetting shownChannels to the whole list discards the effect of any earlier filter,
        // even if the search text is still on screen.
        allChannels.clear();
        allChannels.addAll(channels);
        shownChannels.clear();
        shownChannels.addAll(allChannels);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void filter(String query) {
        // Locale.ROOT keeps case folding the same whatever the device language. Example: "SPO "
        // trims and lowers to "spo", which matches "Sports". A blank or all-space query shows
        // every channel.
        String text = query.trim().toLowerCase(Locale.ROOT);
        shownChannels.clear();
        for (Channel channel : allChannels) {
            if (text.isEmpty() || channel.getName().toLowerCase(Locale.ROOT).contains(text)) {
                shownChannels.add(channel);
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedChannel(Channel channel) {
        selectedChannel = channel;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = shownChannels.get(position);
        holder.txtChannelName.setText(channel.getName());
        // Set on every bind because a recycled row would otherwise keep the selected state of the
        // channel it last showed.
        holder.itemView.setSelected(channel == selectedChannel);
        // The lambda captures this row's Channel, so a tap reports the right channel even after
        // filtering has shifted positions.
        holder.itemView.setOnClickListener(v -> listener.onChannelClick(channel));
    }

    @Override
    public int getItemCount() {
        return shownChannels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView txtChannelName;

        ViewHolder(View itemView) {
            super(itemView);
            txtChannelName = itemView.findViewById(R.id.txtChannelName);
        }
    }
}
