/*
 * Binds FavoriteDriverItem objects to rows of a RecyclerView. addItem appends items to an
 * in-memory list and refreshes the whole list after each one. onCreateViewHolder inflates a row
 * layout, and onBindViewHolder passes the item at that position to the ViewHolder. The ViewHolder
 * loads the driver photo with Picasso through CircleTransform and fills four labels, each with a
 * localized prefix followed by the value.
 */
package com.elsarix.gidicab_rider.views.FavoriteDriver;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDriverAdapter extends RecyclerView.Adapter<FavoriteDriverAdapter.ViewHolder> {

    /**
     * Items are only ever added. No method in this class removes or replaces them.
     */
    private List<FavoriteDriverItem> dataList;
    private Context context;

    public FavoriteDriverAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    /**
     * Returning this lets calls be chained, as in adapter.addItem(a).addItem(b).
     */
    public FavoriteDriverAdapter addItem(FavoriteDriverItem item){
        dataList.add(item);
        notifyDataSetChanged();
        return this;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent supplies layout params, and false leaves attaching the row to
        // RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_driver_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1.
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * This is a non-static inner class so that it can reach the adapter's context for Picasso and
     * string resources.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTV, cabNoTV, cabTypeTV, mobNoTV;
        ImageView driverPhotoIV;

        public ViewHolder(View itemView) {
            super(itemView);
            driverPhotoIV = itemView.findViewById(R.id.driverPhotoIV);
            nameTV = itemView.findViewById(R.id.nameTV);
            cabTypeTV = itemView.findViewById(R.id.cabTypeTV);
            cabNoTV = itemView.findViewById(R.id.cabNoTV);
            mobNoTV = itemView.findViewById(R.id.mobNoTV);
        }

        void setData(FavoriteDriverItem data){
            // If the image fails to load, the black rounded avatar drawable is shown instead.
            Picasso.with(context).load(data.getImageUrl())
                    .transform(new CircleTransform())
                    .error(R.drawable.ic_avatar_rounded_black).into(driverPhotoIV);

            nameTV.setText(data.getName());
            // Each label joins its resource text, ": " and the value. For example, a prefix of
            // "Cab type" and a value of "Mini" gives "Cab type: Mini".
            cabTypeTV.setText(context.getString(R.string.cab_type)+": "+data.getCabType());
            cabNoTV.setText(context.getString(R.string.cab_num)+": "+data.getCabNo());
            mobNoTV.setText(context.getString(R.string.mobileno)+": "+data.getMobile());
        }

        /**
         * Builds "left : right" and colors it black starting at the first occurrence of right. For
         * example, left "AB" and right "B" gives "AB : B" with indexOf returning 1, so the span
         * covers "B : B".
         */
        private SpannableString setSpanableText(String left, String right){
            String text = left+" : "+right;
            SpannableString spannableString = new SpannableString(text);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            spannableString.setSpan(colorSpan, text.indexOf(right), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
    }
}
