/*
 * Lists Google Places autocomplete predictions as tappable rows and reports the tapped prediction
 * to an AutoPlaceListener. Callers push a fresh prediction list with setPlaceList, which redraws
 * the list. Each row shows the primary text and, below it, the secondary text. setListener and
 * clearList return the adapter so that calls can be chained.
 */
package com.elsarix.gidicab_rider.views.LocationPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;
import java.util.List;

public class AutoPlaceAdapter extends RecyclerView.Adapter<AutoPlaceAdapter.ViewHolder> {


    private Context context;
    private AutoPlaceListener listener;
    private List<AutocompletePrediction> dataList;


    public AutoPlaceAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }


    public AutoPlaceAdapter setListener(AutoPlaceListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list show
     * up here.
     */
    public void setPlaceList(List<AutocompletePrediction> list) {
        dataList = list;
        notifyDataSetChanged();
    }


    /**
     * Empties the held list without notifying the RecyclerView. Because setPlaceList keeps the
     * caller's list object, this also empties that list.
     */
    public AutoPlaceAdapter clearList() {
        dataList.clear();
        return this;
    }


    @NonNull
    @Override
    public AutoPlaceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_place_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AutoPlaceAdapter.ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView primaryPlaceTV, secondaryPlaceTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            primaryPlaceTV = itemView.findViewById(R.id.primaryPlaceTV);
            secondaryPlaceTV = itemView.findViewById(R.id.secondaryPlaceTV);

            primaryPlaceTV.setTypeface(MyApplication.openSansRegular);
            secondaryPlaceTV.setTypeface(MyApplication.openSansLight);

            itemView.setOnClickListener(this);
        }


        /**
         * Passing null as the style gives plain text with no highlight spans for the matched
         * characters.
         */
        void setData(AutocompletePrediction item) {
            primaryPlaceTV.setText(item.getPrimaryText(null));
            // Drops the country suffix from the secondary line, so "Ikeja, Lagos, Nigeria" becomes
            // "Ikeja, Lagos".
            secondaryPlaceTV.setText(item.getSecondaryText(null).toString().replace(", Nigeria", ""));
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until a listener is set, and while the row has no position (-1) as
            // the list is refreshed.
            if (listener == null || getAdapterPosition() < 0)
                return;
            // The position is read again at tap time, so the prediction reported is the one now at
            // that row.
            AutocompletePrediction item = dataList.get(getAdapterPosition());
            listener.onSelectPlace(item);
        }
    }
}
