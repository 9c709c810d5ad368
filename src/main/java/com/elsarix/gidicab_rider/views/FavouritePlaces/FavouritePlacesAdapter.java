/*
 * Shows favourite places in a RecyclerView and forwards taps to a FavoriteDestinationListener. The
 * activity owns refreshing the list: it clears the backing list through getDataList and appends
 * items with addItem. Each row's replace icon reports the row's position through onReplace, and a
 * tap anywhere else on the row reports the item itself through onClickPlaceItem.
 */
package com.elsarix.gidicab_rider.views.FavouritePlaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Utilities;

import java.util.ArrayList;
import java.util.List;

public class FavouritePlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * This may be null until setListener is called, and clicks are ignored while it is null.
     */
    private FavoriteDestinationListener listener;
    private List<FavouritePlaceItem> dataList;

    FavouritePlacesAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    public void setListener(FavoriteDestinationListener listener) {
        this.listener = listener;
    }

    /**
     * This returns the adapter's own list, so a caller that clears it must also call
     * notifyDataSetChanged, as FavoritePlacesActivity does.
     */
    public List<FavouritePlaceItem> getDataList() {
        return dataList;
    }

    /**
     * Each addition refreshes the whole list rather than inserting a single row.
     */
    public void addItem(FavouritePlaceItem item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_place_item, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PlaceViewHolder) holder).setData(position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * One click handler serves both the whole row and its replace icon, and the view id decides
     * which callback runs.
     */
    class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView locationTv;
        private TextView dateTv;
        private ImageView replaceIv;


        public PlaceViewHolder(View itemView) {
            super(itemView);
            locationTv = itemView.findViewById(R.id.locationTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            replaceIv = itemView.findViewById(R.id.replaceIv);

            Utilities.setFonts(MyApplication.openSansRegular, locationTv,dateTv);
            replaceIv.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 while a row is being removed or a layout is pending,
            // and this check stops dataList.get(-1) from being called.
            if(listener==null || getAdapterPosition() < 0) return;

            if(v.getId()==R.id.replaceIv) listener.onReplace(getAdapterPosition());
            else listener.onClickPlaceItem(dataList.get(getAdapterPosition()));
        }

        /**
         * The item is looked up by position in the live list, so the list must not change between
         * the refresh and this bind.
         */
        public void setData(int pos) {
            FavouritePlaceItem item = dataList.get(pos);
            locationTv.setText(item.getAddress());
            dateTv.setText(item.getDate());
        }
    }
}
