/*
 * Builds one CountryItem per entry of Constants.countryNames, paired by index with
 * Constants.countryAreaCodes. It keeps two lists over the same objects: staticSearchData, which
 * nothing here trims, and dataList, which drives the rows. clear and addItem change only dataList,
 * so a search can rebuild the shown rows from the full list. A tap reports the tapped item through
 * SelectCountryListener.
 */
package com.elsarix.gidicab_rider.other.CountryPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries of Constants.countryNames/countryAreaCodes for CountryPicker. staticSearchData keeps
 * the full list; the shown list is what the search left. Codes are digits without "+".
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {

    public List<CountryItem> staticSearchData;
    private List<CountryItem> dataList;
    private Context context;
    private SelectCountryListener listener;

    public CountryAdapter(Context context, SelectCountryListener listener) {
        this.context = context;
        this.listener = listener;
        staticSearchData = new ArrayList<>();
        dataList = new ArrayList<>();
        // Loops over the names array, so the codes array must be at least as long; index i pairs
        // names[i] with codes[i].
        for (int i = 0; i < Constants.countryNames.length; i++) {
            CountryItem item = new CountryItem(Constants.countryAreaCodes[i], Constants.countryNames[i]);
            // The same item object goes into both lists, so both refer to identical instances.
            staticSearchData.add(item);
            dataList.add(item);
        }
    }

    public void clear() {
        // No notify call follows, so the RecyclerView redraws only after the caller notifies the
        // adapter.
        dataList.clear();
    }

    public void addItem(CountryItem item) {
        dataList.add(item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_country_picker_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binds from dataList, the filtered list, not from staticSearchData.
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTV, codeTV;

        public ViewHolder(View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.countryItemName);
            codeTV = itemView.findViewById(R.id.countryItemCode);
            nameTV.setTypeface(MyApplication.openSansRegular);
            codeTV.setTypeface(MyApplication.openSansRegular);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so after a filter a row reports the item
                    // now at its place.
                    int position = getAdapterPosition();
                    // NO_POSITION comes back while the row is being removed or is not yet laid
                    // out, and dataList.get(-1) would throw.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onSelectCountry(dataList.get(position));
                    }
                }
            });
        }

        void setData(CountryItem item) {
            nameTV.setText(item.name);
            // Stored codes have no plus sign, so "234" shows as "+234".
            codeTV.setText("+" + item.code);
        }
    }
}
