/*
 * Backs the history list. The activity adds EWalletItem rows one at a time or clears them all, and
 * each row shows the date, description and amount, with the amount coloured by the colour string
 * carried in the item.
 */
package com.elsarix.gidicab_rider.views.EWallet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;
import java.util.List;

class EwalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Typed as Object, but only EWalletItem instances are ever added, and onBindViewHolder relies
     * on this when it casts.
     */
    private List<Object> dataList = new ArrayList<>();

    public EwalletAdapter(Context context) {
        this.context = context;
    }

    /**
     * Works like clear but returns the adapter, so calls can be chained.
     */
    public EwalletAdapter clearList() {
        dataList.clear();
        notifyDataSetChanged();
        return this;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.ewallet_item, parent, false);
        //create ViewHolder
        return new EWalletHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EWalletHolder transactionHolder = (EWalletHolder) holder;
        EWalletItem transactionItem = (EWalletItem) dataList.get(position);
        transactionHolder.setData(transactionItem);
    }

    @Override
    public int getItemCount() {
        return dataList.size();

    }

    public void addItem(EWalletItem transactionItem) {
        dataList.add(transactionItem);
        // Each addition redraws the whole list, so a 25-row page causes 25 full refreshes.
        notifyDataSetChanged();
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    class EWalletHolder extends RecyclerView.ViewHolder {
        private TextView transIdTV, fromTv, amountTV, timeTV;

        public EWalletHolder(View itemView) {
            super(itemView);
            //initialize the view elements
            transIdTV = itemView.findViewById(R.id.transid);
            fromTv = itemView.findViewById(R.id.from);
            amountTV = itemView.findViewById(R.id.amountTV);
            timeTV = itemView.findViewById(R.id.timeTV);
        }

        public void setData(EWalletItem item) {
            timeTV.setText(item.getDate());
            fromTv.setText(item.getDescription());
            amountTV.setText(item.getAmount());
            String clr = item.getAmount_colour();
            // Color.parseColor accepts forms such as "#RRGGBB" or a named colour and throws
            // IllegalArgumentException for anything else.
            amountTV.setTextColor(Color.parseColor(clr));
        }
    }

}
