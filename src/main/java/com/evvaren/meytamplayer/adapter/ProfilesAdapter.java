/*
 * Shows a list of Profile objects as rows, each bound to its name and to a click that reports the
 * profile's numeric id. The adapter keeps the caller's list by reference and never calls notify
 * methods itself. After changing that list, the caller must notify the adapter.
 */
package com.evvaren.meytamplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvaren.meytamplayer.R;
import com.evvaren.meytamplayer.model.Profile;

import java.util.List;

/**
 * One grid cell per profile, showing its name. A tap hands the profile's id to the listener.
 */
public class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.ViewHolder> {

    public interface OnProfileClickListener {
        void onProfileClick(int profileId);
    }

    /**
     * Used only to inflate rows, in place of the parent's context.
     */
    private final Context context;
    private final List<Profile> profiles;
    private final OnProfileClickListener listener;

    public ProfilesAdapter(Context context, List<Profile> profiles, OnProfileClickListener listener) {
        this.context = context;
        this.profiles = profiles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot false lets RecyclerView add the row itself, while the parent still supplies
        // the layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.item_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Profile profile = profiles.get(position);
        holder.txtName.setText(profile.getName());
        // Reports the id rather than the position, so the listener does not depend on row order.
        holder.itemView.setOnClickListener(v -> listener.onProfileClick(profile.getId()));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView txtName;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
