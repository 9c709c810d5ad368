/*
 * Lists preset help messages for one trip and opens the complaint chat when a row is tapped. Rows
 * whose item already has a thread open the chat for that thread directly; other rows first ask for
 * confirmation and then open the chat asking it to start a new thread from the message id and the
 * trip id set through setTripId. Each item's selected flag picks the row background, and
 * getSelectedItem returns the first selected item for the fragment's Send button.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.views.ComplaintChat.ComplaintsChatActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {

    private Context context;
    private List<HelpItem> dataList;

    /**
     * Sent as trip_id when a new thread is started; stays empty until setTripId is called.
     */
    private String tripId = "";


    public HelpAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }



    /**
     * Returns the adapter so additions can be chained; each call refreshes the whole list.
     */
    public HelpAdapter addItem(HelpItem item) {
        dataList.add(item);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_help_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }




    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView helpTV;
        private View dash;

        private View mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            helpTV = itemView.findViewById(R.id.helpTV);
            dash = itemView.findViewById(R.id.dash);
            mainView = itemView.findViewById(R.id.mainView);

            helpTV.setTypeface(MyApplication.openSansRegular);

            itemView.setOnClickListener(this);
        }

        public void setData(HelpItem item) {
            helpTV.setText(item.getMessage());

            // Both branches set a background because a recycled holder keeps the previous row's
            // background.
            if (item.isSelected()) {
                mainView.setBackgroundResource(R.color.gray);
            } else {
                mainView.setBackgroundResource(R.drawable.drawer_item);
            }
        }


        @Override
        public void onClick(View view) {
            // A holder not bound to a position reports a negative position (NO_POSITION), for
            // example while its row is being removed, so the tap is ignored.
            if (getAdapterPosition() < 0) return;
            final HelpItem item = dataList.get(getAdapterPosition());
            final Intent intent = new Intent(context, ComplaintsChatActivity.class);
            // An existing thread opens straight away with only thread_id; otherwise the extras for
            // a new thread are added only inside the OK handler, so answering no starts nothing.
            if (item.isThreadStarted()) {
                intent.putExtra("thread_id", item.getThreadId());
                context.startActivity(intent);
            } else {
                final CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                customAlertDialog.setMessage(context.getString(R.string.are_you_sure_to_send_message));
                customAlertDialog.setCancelButton(context.getString(R.string.no), null);
                customAlertDialog.setOkButton(context.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customAlertDialog.dismiss();
                        intent.putExtra("message_id", item.getId());
                        intent.putExtra("trip_id", tripId);
                        intent.putExtra("is_new", true);
                        context.startActivity(intent);
                    }
                });
            }
        }


        private void setSelection() {
            if (getAdapterPosition() < 0) return;

            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).setSelected(false);
            }
            dataList.get(getAdapterPosition()).setSelected(true);
            notifyDataSetChanged();
        }
    }



    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void clear() {
        dataList.clear();
    }

    public HelpItem getSelectedItem() {
        // Returns null for an empty list or when no item is selected; with several selected, the
        // one with the lowest position wins.
        if (dataList.size() == 0) return null;

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).isSelected()) return dataList.get(i);
        }
        return null;
    }

}
