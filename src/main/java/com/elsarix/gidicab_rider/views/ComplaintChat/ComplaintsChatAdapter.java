/*
 * Lists the thread's messages, choosing one of two row layouts per item depending on whether the
 * rider sent it. The rider's rows load the saved profile image, the other side's rows load the app
 * logo, and both are cropped to a circle. addItem appends and redraws every row; clear empties the
 * list without redrawing, so the screen only updates after a later addItem.
 */
package com.elsarix.gidicab_rider.views.ComplaintChat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Custom Recycler View Adapter for Activity
 */

public class ComplaintsChatAdapter extends RecyclerView.Adapter<ComplaintsChatAdapter.ChatViewHolder> {
    private Context context;
    private ArrayList<ComplaintsChatItem> list;
    /**
     * View-type codes returned by getItemViewType and read back in onCreateViewHolder to pick the
     * layout.
     */
    private static final int TYPE_SELF = 100;
    private static final int TYPE_OTHER = 101;

    public ComplaintsChatAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SELF)
            view = LayoutInflater.from(context).inflate(R.layout.complaints_chat_self_item, parent, false);
        else
            view = LayoutInflater.from(context).inflate(R.layout.complaints_chat_other_item, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int i) {
        holder.setData(i);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (list.get(position).isSelf()) {
            return TYPE_SELF;
        } else {
            return TYPE_OTHER;
        }
    }

    public void addItem(ComplaintsChatItem item) {
        list.add(item);
        // Redraws every row on each append rather than only the new one.
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private TextView timeTv, messageTv;
        private ImageView profilePicIv;

        ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            timeTv = itemView.findViewById(R.id.timeTv);
            messageTv = itemView.findViewById(R.id.messageTv);
            profilePicIv = itemView.findViewById(R.id.profilePicIv);
        }

        /**
         * Reads the item from the adapter's list at the bound position.
         */
        public void setData(int i) {
            // A new PreferenceManager is created on every bind in order to read the saved image.
            PreferenceManager preferenceManager = new PreferenceManager(context);
            ComplaintsChatItem item = list.get(i);
            timeTv.setText(item.getTime());
            messageTv.setText(item.getText());
            if (item.isSelf()) {
                Picasso.with(context)
                        .load(preferenceManager.getUserProfileImage())
                        .transform(new CircleTransform())
                        .error(R.drawable.ic_avatar_rounded_black)
                        .into(profilePicIv);
            } else {
                Picasso.with(context)
                        .load(R.drawable.logo_black)
                        .transform(new CircleTransform())
                        .into(profilePicIv);
            }
        }
    }
}
