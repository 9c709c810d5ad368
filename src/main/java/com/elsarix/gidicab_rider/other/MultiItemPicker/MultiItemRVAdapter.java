/*
 * Backs the multi-item picker's list, binding each Item to a row that shows its title, an icon and
 * a tick when selected. Selection state lives on the Item objects themselves, and
 * getSelectedItemList derives the current selection by scanning them. Tapping a row toggles its
 * item unless that would combine cash with a card or borrow option. Newly selected items are
 * reported to the PickerListener so the picker can react to special ids.
 */
package com.elsarix.gidicab_rider.other.MultiItemPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.ItemPicker.PickerListener;

import java.util.ArrayList;
import java.util.List;

public class MultiItemRVAdapter extends RecyclerView.Adapter<MultiItemRVAdapter.ViewHolder> {

    private Context context;
    private PickerListener listener;
    /**
     * Starts empty; setData swaps in the caller's own list instance rather than a copy, so it and
     * this adapter share the same list.
     */
    private List<Item> dataList;

    MultiItemRVAdapter(Context context, PickerListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataList = new ArrayList<>();
    }

    public void addItem(Item item) {
        dataList.add(item);
    }

    public MultiItemRVAdapter setData(List<Item> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
        return this;
    }

    @NonNull
    @Override
    public MultiItemRVAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_picker_item, parent, false);
        return new MultiItemRVAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MultiItemRVAdapter.ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Returns a new list in adapter order on every call; e.g. [by_cash unselected, by_card
     * selected] gives [by_card], and it is empty when nothing is selected.
     */
    List<Item> getSelectedItemList() {
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).isSelected()) {
                list.add(dataList.get(i));
            }
        }
        return list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleTV;
        private AppCompatImageView selectionIV;
        private ImageView paymentIV;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
            selectionIV = itemView.findViewById(R.id.selectionIV);
            paymentIV = itemView.findViewById(R.id.paymentIV);
            titleTV.setTypeface(MyApplication.openSansRegular);
            itemView.setOnClickListener(this);
        }

        public void setData(Item item) {
            // The first row gets the bottom-rounded shape; rows are recycled, so both branches
            // must set a background or an old shape would carry over.
            if (getAdapterPosition() == 0) {
                itemView.setBackgroundResource(R.drawable.bg_white_bottom_rounded_corner);
            } else {
                itemView.setBackgroundResource(R.drawable.bg_white_rounded_corner);
            }

            // by_cash and no_card rows show the plain title; every other id uses the spannable
            // title.
            if (item.getId().equalsIgnoreCase("by_cash") || item.getId().equalsIgnoreCase("no_card")) {
                titleTV.setText(item.getTitle());
            } else {
                titleTV.setText(item.getSpannabletTitle());
            }

            // thumbnail(0.01f) first shows a version at 1% size while the full drawable loads.
            Glide.with(context)
                    .load(item.getDrawableId())
                    .thumbnail(0.01f)
                    .into(paymentIV);
            // Both visibility branches are needed because a recycled holder keeps the previous
            // row's tick state.
            if (item.isSelected()) {
                selectionIV.setVisibility(View.VISIBLE);
            } else {
                selectionIV.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is negative while the row has no valid position, for example
            // during removal, so such taps are ignored.
            if (listener == null || getAdapterPosition() < 0) return;
            Item item = dataList.get(getAdapterPosition());


            List<Item> selectedItemList = getSelectedItemList();

            // Cash cannot be combined with card or borrow options
            for (int i = 0; i < selectedItemList.size(); i++) {
                // Each selected item, including the tapped one, is checked before toggling, so the
                // rule blocks deselection too: if by_cash and by_card were both preselected
                // through setData, tapping by_card only shows the toast. Tapping a selected
                // by_cash on its own passes, since by_cash never conflicts with itself.
                if (selectedItemList.get(i).getId().equalsIgnoreCase("by_cash") && (item.getId().equalsIgnoreCase("by_card") || item.getId().equalsIgnoreCase("no_card") || item.getId().equalsIgnoreCase("borrow"))) {
                    Toast.makeText(context, R.string.payment_combination_not_allowed, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (item.getId().equalsIgnoreCase("by_cash") && (selectedItemList.get(i).getId().equalsIgnoreCase("by_card") || selectedItemList.get(i).getId().equalsIgnoreCase("no_card") || selectedItemList.get(i).getId().equalsIgnoreCase("borrow"))) {
                    Toast.makeText(context, R.string.payment_combination_not_allowed, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Deselection is not reported; only a newly selected item reaches onSelectItem, with
            // its flag already set. notifyDataSetChanged rebinds every row so the ticks follow the
            // flags.
            if (item.isSelected()) {
                item.setSelected(false);
                notifyDataSetChanged();
            } else {
                item.setSelected(true);
                listener.onSelectItem(item);
                notifyDataSetChanged();
            }
        }
    }
}
