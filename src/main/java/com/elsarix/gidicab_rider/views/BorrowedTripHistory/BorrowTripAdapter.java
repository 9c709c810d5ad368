/*
 * Feeds the borrowed-trip list. The owning activity appends BorrowTripItem objects through addItem
 * and then notifies the adapter itself. Each row is inflated from layout_borrow_trip_item and
 * filled by ViewHplder.setData, and tapping a row opens RideDetailActivity with that trip's JSON
 * and directions.
 */
package com.elsarix.gidicab_rider.views.BorrowedTripHistory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.views.RideHistory.RideDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class BorrowTripAdapter extends RecyclerView.Adapter<BorrowTripAdapter.ViewHplder> {

    /**
     * Starts empty; positions in this list match adapter positions, which onClick relies on.
     */
    private List<BorrowTripItem> dataList;
    private Context context;

    BorrowTripAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHplder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_borrow_trip_item, parent, false);
        return new ViewHplder(view);
    }

    /**
     * Does not notify the adapter, so the caller must call notifyDataSetChanged after adding.
     */
    public void addItem(BorrowTripItem item) {
        dataList.add(item);
    }

    @Override
    public void onBindViewHolder(ViewHplder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHplder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateTV, amountTV, tripIdTV, statusTV;

        ViewHplder(View v) {
            super(v);
            dateTV = v.findViewById(R.id.dateTV);
            amountTV = v.findViewById(R.id.amountTV);
            tripIdTV = v.findViewById(R.id.tripIdTV);
            statusTV = v.findViewById(R.id.statusTV);
            dateTV.setTypeface(MyApplication.openSansLight);
            amountTV.setTypeface(MyApplication.openSansSemiBold);
            statusTV.setTypeface(MyApplication.openSansRegular);
            tripIdTV.setTypeface(MyApplication.openSansSemiBold);
            v.setOnClickListener(this);
        }

        public void setData(BorrowTripItem item) {
            dateTV.setText(item.getDate());
            // Prefixes the naira sign to the float amount, so an amount of 1500 shows as
            // "₦1500.0".
            amountTV.setText("\u20A6" + item.getAmount());
            tripIdTV.setText(item.getId());

            // Status 1 marks the trip as paid; any other value shows the amount in red and hides
            // the status label.
            if (item.getStatus() == 1) {
                statusTV.setText("Paid");
                // Both branches set the colour and visibility because holders are reused for other
                // rows.
                amountTV.setTextColor(Color.BLACK);
                statusTV.setVisibility(View.VISIBLE);
            } else {
                amountTV.setTextColor(Color.RED);
                statusTV.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View v) {

            // Reads the item at the holder's current position, so the tap opens the trip now shown
            // in this row.
            final BorrowTripItem item = dataList.get(getAdapterPosition());
            Intent intent = new Intent(context, RideDetailActivity.class);
            // The detail screen receives the whole server object for the trip as a string, plus
            // its direction value.
            intent.putExtra("data_json", item.getJsonObject().toString());
            intent.putExtra("directions", item.getDirections());
            context.startActivity(intent);

        }
    }
}
