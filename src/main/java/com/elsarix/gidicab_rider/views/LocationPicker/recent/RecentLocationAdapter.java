/*
 * Shows recent locations in a RecyclerView, one inflated row per RecentLocationItem. The list
 * starts empty and is replaced as a whole by setList, which then rebinds every row. Each row
 * splits the item's name at its first comma into a title line and an address line. A tap on a row
 * looks up its item by adapter position and passes it to the listener, which is the same Context
 * given to the constructor.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Utilities;

import java.util.ArrayList;
import java.util.List;

public class RecentLocationAdapter extends RecyclerView.Adapter<RecentLocationAdapter.ViewHolder> {

    /**
     * Taken from the constructor's Context by cast, so that Context must implement
     * RecentItemSelectListener or construction throws ClassCastException.
     */
    private RecentItemSelectListener listener;

    private Context context;
    /**
     * Starts as an empty list, so getItemCount reports 0 until setList is called.
     */
    private List<RecentLocationItem> dataList;

    public RecentLocationAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
        this.listener = (RecentItemSelectListener) context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_recent_location_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Keeps the caller's list reference instead of copying it, then redraws all rows, since no
     * finer change notification is sent.
     */
    public void setList(List<RecentLocationItem> resultList) {
        this.dataList = resultList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView locationNameTv;
        private TextView locationAddressTv;

        public ViewHolder(@NonNull View view) {
            super(view);
            locationNameTv = view.findViewById(R.id.locationNameTv);
            locationAddressTv = view.findViewById(R.id.locationAddressTv);

            view.setOnClickListener(this);

            Utilities.setFonts(MyApplication.openSansRegular, locationNameTv, locationAddressTv);
        }

        /**
         * Finds the item through getAdapterPosition rather than the position passed to
         * onBindViewHolder.
         */
        public void setData() {
            RecentLocationItem item = dataList.get(getAdapterPosition());
            if(item.getName().contains(",")) {
                // The limit of 2 splits only at the first comma, e.g. "Main St, Town, Region"
                // gives "Main St" and " Town, Region", keeping the leading space.
                String[] parts = item.getName().split(",", 2);
                locationNameTv.setText(parts[0]);
                locationAddressTv.setText(parts[1]);
            } else {
                locationNameTv.setText(item.getName());
                locationAddressTv.setText("");
            }

        }

        @Override
        public void onClick(View v) {
            // A negative position (no position, e.g. while the row is being removed) would make
            // the list lookup throw, so the click is dropped.
            if (getAdapterPosition() < 0) return;
            RecentLocationItem item = dataList.get(getAdapterPosition());
            listener.onRecentItemSelect(item);
        }
    }
}
