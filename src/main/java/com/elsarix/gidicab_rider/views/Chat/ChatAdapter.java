package com.elsarix.gidicab_rider.views.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the chat items in insertion order and shows each one with the send or received layout,
 * chosen by its type.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //variable to hold context
    private Context context;

    //data structure to hold list of chat items
    private List<ChatItem> dataList;

    // constructor to initialize recyclerview adapter
    public ChatAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    // function to add new chat item to the adapter
    public void addItem(ChatItem chatItem) {
        // This does not notify the RecyclerView. Callers must call notifyDataSetChanged
        // themselves, as ChatActivity does after each add.
        dataList.add(chatItem);
    }

    // creating viewholder for recyclerview of the item
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // checking for viewType and inflating common-layout for style of chat item
        if (viewType == ChatItem.SEND) {
            // Only ChatItem.SEND gets the send layout, and every other type gets the received
            // layout. onBindViewHolder casts on the same test, so the two checks must stay
            // matched.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_send_item, parent, false);
            return new SendItemHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_recieved_item, parent, false);
            return new ReceivedItemHolder(view);
        }
    }

    // binding values to the views of recycler-view's item
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //getting current item to bind data to item views
        ChatItem currentItem = dataList.get(position);

        // checking for viewType to get binded
        if (currentItem.type == ChatItem.SEND) {
            ((SendItemHolder) holder).setData(currentItem);
        } else {
            ((ReceivedItemHolder) holder).setData(currentItem);
        }
    }

    // function to get number of chat items
    public int getSize() {
        // Same value as getItemCount. ChatActivity uses it to find the last index for scrolling.
        return dataList.size();
    }

    // get number of chat items
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    // return view type of the item at the specified position
    @Override
    public int getItemViewType(int position) {
        ChatItem chatItem = dataList.get(position);
        // The item's type is used directly as the view type, which is what lets recycled holders
        // match the layout they were built for.
        return chatItem.type;
    }

    // view-holder for chat-item with viewType as SEND
    public class SendItemHolder extends RecyclerView.ViewHolder {

        //views of send-item view
        private TextView sendTextTV;
        private TextView sendTimeTV;
        /**
         * setData makes this view visible on every bind.
         */
        private View sendMessageView;

        // constructor to initialize the views and setting view parameters to the views
        SendItemHolder(View itemView) {
            super(itemView);

            //initializing views of view-holder
            sendMessageView = itemView.findViewById(R.id.sendMessageView);
            sendTextTV = itemView.findViewById(R.id.sendTextTV);
            sendTimeTV = itemView.findViewById(R.id.sendTimeTV);

            // setting typefaces of view-holder
            sendTextTV.setTypeface(MyApplication.openSansLight);
            sendTimeTV.setTypeface(MyApplication.openSansLight);
        }

        // function is like interface between adapter and view-holder to bind data to view-holder
        public void setData(ChatItem chatItem) {

            // setting message and time to the view holder
            sendTextTV.setText(chatItem.getMessage());
            // The time is shown exactly as stored, with no reformatting here.
            sendTimeTV.setText(chatItem.getTime());

            // setting visibility to the message view to visual effect
            sendMessageView.setVisibility(View.VISIBLE);
        }
    }

    // view-holder for chat-item with viewType as RECEIVED
    public class ReceivedItemHolder extends RecyclerView.ViewHolder {

        //views of received-item view
        private TextView receivedTextTV;
        private TextView receivedTimeTV;
        /**
         * Unlike the send holder, setData never changes this view's visibility, so it stays as the
         * layout declares.
         */
        private View receivedMessageView;

        // constructor to initialize the views and setting parameters to the views
        ReceivedItemHolder(View itemView) {
            super(itemView);
            //initializing views of view-holder
            receivedMessageView = itemView.findViewById(R.id.receivedMessageView);
            receivedTextTV = itemView.findViewById(R.id.receivedTextTV);
            receivedTimeTV = itemView.findViewById(R.id.receivedTimeTV);

            // setting typefaces of view-holder
            receivedTextTV.setTypeface(MyApplication.openSansLight);
            // Both holders use the same typeface from MyApplication.openSansLight as the input
            // field.
            receivedTimeTV.setTypeface(MyApplication.openSansLight);
        }

        // function is like interface between adapter and view-holder to bind data to view-holder
        public void setData(ChatItem chatItem) {

            // setting message and time to the view holder
            receivedTextTV.setText(chatItem.getMessage());
            receivedTimeTV.setText(chatItem.getTime());

        }
    }
}
