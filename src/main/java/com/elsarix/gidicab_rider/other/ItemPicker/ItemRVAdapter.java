/*
 * Binds Items to rows of the picker list and keeps at most one row selected. A tapped row clears
 * every flag, marks itself and reports to the PickerListener given at construction, and then all
 * rows are rebound to show the new check marks. getSelectedItem scans for the first marked item
 * and returns null if there is none.
 */
package com.elsarix.gidicab_rider.other.ItemPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;
import java.util.List;

public class ItemRVAdapter extends RecyclerView.Adapter<ItemRVAdapter.ViewHolder> {

    private Context context;
    private PickerListener listener;
    private List<Item> dataList;

    public ItemRVAdapter(Context context, PickerListener listener) {
        this.context = context;
        this.listener = listener;
        dataList = new ArrayList<>();
    }

    /**
     * Appends without notifying, so the caller must trigger a redraw, as ItemPicker.refresh()
     * does.
     */
    public void addItem(Item item){
        dataList.add(item);
    }

    public ItemRVAdapter setData(List<Item> dataList) {
        // Keeps the caller's list itself rather than a copy, so later addItem calls and selection
        // changes also alter that list.
        this.dataList = dataList;
        notifyDataSetChanged();
        return this;
    }

    @NonNull
    @Override
    public ItemRVAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_picker_item, parent, false);
        return new ItemRVAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemRVAdapter.ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public Item getSelectedItem(){
        for(int i=0;i<dataList.size();i++){
            if(dataList.get(i).isSelected()){
                return dataList.get(i);
            }
        }
        return null;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleTV;
        private AppCompatImageView selectionIV;
        private ImageView paymentIV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTV = itemView.findViewById(R.id.titleTV);
            selectionIV = itemView.findViewById(R.id.selectionIV);
            paymentIV = itemView.findViewById(R.id.paymentIV);

            titleTV.setTypeface(MyApplication.openSansRegular);

            itemView.setOnClickListener(this);
        }

        public void setData(Item item) {
            // The ids "borrow" and "by_card" show the spannable title; every other id shows the
            // plain one.
            if(item.getId().equalsIgnoreCase("borrow") || item.getId().equalsIgnoreCase("by_card")){
                titleTV.setText(item.getSpannabletTitle());
            }else {
                titleTV.setText(item.getTitle());
            }
            paymentIV.setImageResource(item.getDrawableId());
            selectionIV.setImageResource(item.isSelected() ? R.drawable.ic_check_circle_24dp : R.drawable.ic_uncheck_24dp);
        }

        @Override
        public void onClick(View view) {
            // A negative position means the row no longer maps to data, for example while it is
            // being removed, so the tap is ignored.
            if (getAdapterPosition() < 0) return;
            Item item = dataList.get(getAdapterPosition());

            for(int i=0;i<dataList.size();i++){
                dataList.get(i).setSelected(false);
            }

            // With no listener, every flag stays cleared and no row is redrawn.
            if(listener == null){return;}
            item.setSelected(true);
            listener.onSelectItem(item);

            // Rebinding all rows is what moves the check mark from the old item to the new one.
            notifyDataSetChanged();
        }
    }
}
