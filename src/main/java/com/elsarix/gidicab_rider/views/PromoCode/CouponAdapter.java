/*
 * Shows a rider's coupons as a list of clickable rows and hands the tapped coupon's code to a
 * listener. Items are appended with addCoupon, which does not notify the RecyclerView, so the
 * caller must call notifyDataSetChanged afterwards. Each ViewHolder binds the title and content
 * text of the item at its position. A tap on the whole row looks the item up again by adapter
 * position before passing its code on.
 */
package com.elsarix.gidicab_rider.views.PromoCode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

    /**
     * Owned by the adapter. It starts empty and grows only through addCoupon, since nothing here
     * removes or clears entries.
     */
    private ArrayList<CouponItem> couponItems;
    Context context;
    private onClickPromoCodeListener listener;

    CouponAdapter(Context context, onClickPromoCodeListener listener) {
        this.context = context;
        couponItems = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * No notify call is made, so new rows appear only after the caller refreshes, as the activity
     * does once after each fetched batch.
     */
    void addCoupon(CouponItem couponItem) {
        couponItems.add(couponItem);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_coupon_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(couponItems.get(position));
    }

    @Override
    public int getItemCount() {
        return couponItems.size();
    }

    /**
     * The holder is an inner class rather than a static one so onClick can read the adapter's
     * couponItems and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView iconIV;
        TextView rideTitleTV, contentTV;

        public ViewHolder(View itemView) {
            super(itemView);
            iconIV = itemView.findViewById(R.id.couponIcon);
            rideTitleTV = itemView.findViewById(R.id.rideTitleTV);
            contentTV = itemView.findViewById(R.id.couponContentTV);

            // Fonts are set once per inflated row rather than on every bind, because recycled
            // views keep their typeface.
            rideTitleTV.setTypeface(MyApplication.openSansRegular);
            contentTV.setTypeface(MyApplication.openSansLight);

            itemView.setOnClickListener(this);
        }

        private void setData(CouponItem couponItem) {
            rideTitleTV.setText(couponItem.getCouponTitle());
            contentTV.setText(couponItem.getCouponContent());
        }


        @Override
        public void onClick(View v) {
            // The item is fetched at tap time instead of being cached in setData, so a recycled
            // holder reports the coupon it currently shows.
            CouponItem item = couponItems.get(getAdapterPosition());
            listener.onClickPromo(item.getCouponCode());
        }
    }
}
