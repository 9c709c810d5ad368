/*
 * Shows the saved places as rows under one leading "add place" row. The backing list keeps a null
 * placeholder at index 0, and getItemViewType gives that position its own type. Both row types
 * inflate the same layout. The add row hides its icon and shows fixed text in blue, while saved
 * rows show each place's name and address. Taps on either kind go to the SavedPlacesClickListener
 * set through setListener.
 */
package com.elsarix.gidicab_rider.views.SavedPlaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;

import java.util.ArrayList;
import java.util.List;

public class SavedPlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Only the position decides the type, never the item: 0 is the add row and every other
     * position is a saved place.
     */
    private int VIEW_TYPE_SAVED_PLACES_ITEM = 0;
    private int VIEW_TYPE_ADD_PLACES = 1;
    /**
     * Both onClick handlers call this without a null check, so setListener must run before any row
     * can be tapped.
     */
    private SavedPlacesClickListener listener;
    private List<PlaceItem> dataList;

    SavedPlacesAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
        // position 0 is reserved for the "add place" row
        dataList.add(null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Both types inflate one layout and differ only in the holder that binds it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_saved_places_item, viewGroup, false);

        if (type == VIEW_TYPE_SAVED_PLACES_ITEM) {
            return new SavedPlaces(view);
        } else {
            return new addPlacesVH(view);
        }
    }

    /**
     * Returns the adapter so creation and listener setup can be chained.
     */
    public SavedPlacesAdapter setListener(SavedPlacesClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Puts the null placeholder back after clearing, so the item count never drops below 1.
     */
    void clearList() {
        dataList.clear();
        dataList.add(null);
        notifyDataSetChanged();
    }

    /**
     * Items are appended after the placeholder; each add refreshes the whole list.
     */
    public void addItem(PlaceItem item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        int viewType = getItemViewType(pos);

        // The null at position 0 never reaches SavedPlaces.setData, because position 0 always gets
        // the add-row type.
        if (viewType == VIEW_TYPE_ADD_PLACES) {
            ((addPlacesVH) viewHolder).setData();
        } else {
            ((SavedPlaces) viewHolder).setData(dataList.get(pos));
        }

    }

    @Override
    public int getItemCount() {
        // Includes the placeholder, so three saved places give four rows.
        return dataList.size();
    }

    @Override
    public int getItemViewType(int pos) {

        if (pos == 0) {
            return VIEW_TYPE_ADD_PLACES;
        } else {
            return VIEW_TYPE_SAVED_PLACES_ITEM;
        }

    }

    class SavedPlaces extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTV, addressTV;

        public SavedPlaces(View view) {
            super(view);

            nameTV = view.findViewById(R.id.nameTV);
            addressTV = view.findViewById(R.id.addressTV);

            nameTV.setTypeface(MyApplication.openSansRegular);
            addressTV.setTypeface(MyApplication.openSansRegular);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // A row tapped while the list is refreshed has no position (-1) until the next layout.
            if (getAdapterPosition() < 0) return;
            // Adapter positions match list indexes because the placeholder fills index 0; position
            // 1 is the first saved place.
            PlaceItem item = dataList.get(getAdapterPosition());

            listener.onClickSavedPlaceItem(item);
        }

        void setData(PlaceItem item) {
            nameTV.setText(item.getName());
            addressTV.setText(item.address);
        }
    }

    class addPlacesVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTV, addressTV;

        addPlacesVH(View view) {
            super(view);

            nameTV = view.findViewById(R.id.nameTV);
            addressTV = view.findViewById(R.id.addressTV);

            nameTV.setTypeface(MyApplication.openSansRegular);
            addressTV.setTypeface(MyApplication.openSansRegular);

            // Only the add row hides the place icon.
            view.findViewById(R.id.savedPlacesIV).setVisibility(View.GONE);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            listener.onClickAddPlace();
        }

        void setData() {
            nameTV.setText(R.string.add_saved_place);
            addressTV.setText(R.string.get_to_your_favorite_dest);
            // Recycling stays within a view type, so this blue colour is never carried over to a
            // saved-place row.
            nameTV.setTextColor(ContextCompat.getColor(context, R.color.blue_color));
        }
    }

}
