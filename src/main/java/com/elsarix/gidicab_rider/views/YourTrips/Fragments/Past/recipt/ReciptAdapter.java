/*
 * Shows receipt rows as a vertical list of title and value pairs. Each row arrives as a JSON
 * object through addObjectItem, is wrapped in a ReciptItem and appended to an in-memory list.
 * Binding a row sets the text and colour of two text views. The list starts empty, so nothing is
 * shown until rows are added.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.recipt;

import android.content.Context;
import android.graphics.Color;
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

import org.json.JSONObject;

public class ReciptAdapter extends RecyclerView.Adapter<ReciptAdapter.ViewHolder> {

    private Context context;
    /**
     * Rows are kept in the order they were added, and the position passed to onBindViewHolder
     * indexes this list directly.
     */
    private List<ReciptItem> dataList;

    public ReciptAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_recipt_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Appends one row and redraws the whole list, then returns the adapter so that calls can be
     * chained.
     */
    public ReciptAdapter addObjectItem(JSONObject object) {
        dataList.add(new ReciptItem(object));
        notifyDataSetChanged();
        return this;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTV, valueTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTV = itemView.findViewById(R.id.titleTV);
            valueTV = itemView.findViewById(R.id.valueTV);

            titleTV.setTypeface(MyApplication.openSansRegular);
            valueTV.setTypeface(MyApplication.openSansRegular);
        }

        /**
         * An empty colour string falls back to one shared default colour. A non-empty one goes to
         * Color.parseColor, which takes forms such as #RRGGBB or a colour name and throws
         * IllegalArgumentException for anything else.
         */
        void setData(ReciptItem item) {
            titleTV.setText(item.getTitle());
            valueTV.setText(item.getValue());

            if (item.getTitleColor().length() == 0) {
                titleTV.setTextColor(Color.parseColor("#747577"));
            } else {
                titleTV.setTextColor(Color.parseColor(item.getTitleColor()));
            }

            if (item.getValueColor().length() == 0) {
                valueTV.setTextColor(Color.parseColor("#747577"));
            } else {
                valueTV.setTextColor(Color.parseColor(item.getValueColor()));
            }
        }
    }
}
