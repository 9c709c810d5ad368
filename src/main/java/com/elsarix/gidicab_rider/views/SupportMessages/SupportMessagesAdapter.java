/*
 * Backs the support list with an in-memory list that the activity fills page by page and empties
 * on reload. Each row shows a thread's text, name and time, with an icon that marks open threads.
 * Tapping a row starts the chat screen for that thread for a result, and the result comes back to
 * the activity held as context.
 */
package com.elsarix.gidicab_rider.views.SupportMessages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.views.ComplaintChat.ComplaintsChatActivity;

import java.util.ArrayList;

public class SupportMessagesAdapter extends RecyclerView.Adapter<SupportMessagesAdapter.SupportViewHolder> {

    /**
     * Must be an Activity, because onClick casts it to start the chat screen for a result.
     */
    private Context context;
    private ArrayList<SupportMessageItem> dataList;

    public SupportMessagesAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
    }

    @NonNull
    @Override
    public SupportViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_support_message_item, viewGroup, false);
        return new SupportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SupportViewHolder supportViewHolder, int i) {
        supportViewHolder.setData(i);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItem(SupportMessageItem item) {
        this.dataList.add(item);
        // Rebinds the whole list for each added item, so a page of ten causes ten full refreshes.
        notifyDataSetChanged();
    }

    public void clear() {
        this.dataList.clear();
        notifyDataSetChanged();
    }

    class SupportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView contentTv, timeTv, driverTv;
        private ImageView iconIv;

        SupportViewHolder(@NonNull View itemView) {
            super(itemView);
            contentTv = itemView.findViewById(R.id.contentTv);
            timeTv = itemView.findViewById(R.id.timeTv);
            driverTv = itemView.findViewById(R.id.driverTv);
            iconIv = itemView.findViewById(R.id.iconIv);
            itemView.setOnClickListener(this);
        }

        /**
         * Rows are recycled, so both icon branches set an image; otherwise a reused row could keep
         * the previous item's icon.
         */
        public void setData(int i) {
            SupportMessageItem msg = dataList.get(i);
            if (msg.isOpen())
                this.iconIv.setImageResource(R.drawable.supportmgs_green);
            else this.iconIv.setImageResource(R.drawable.supportmsg);
            this.contentTv.setText(msg.getContent());
            this.driverTv.setText(msg.getDriverName());
            this.timeTv.setText(msg.getTime());
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while a data change is still pending, so a tap in that
            // window is ignored instead of reading a wrong index.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            SupportMessageItem supportMessageItem = dataList.get(getAdapterPosition());
            Intent intent = new Intent(context, ComplaintsChatActivity.class);
            intent.putExtra("is_new", false);
            // The thread is identified to the chat screen by its id string, together with is_new
            // set to false.
            intent.putExtra("thread_id", supportMessageItem.getId());
            ((Activity) context).startActivityForResult(intent, 500);
        }
    }
}
