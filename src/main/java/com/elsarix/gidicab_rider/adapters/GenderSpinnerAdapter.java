/*
 * Supplies a gender spinner with three fixed rows: a placeholder prompt with an empty id, then
 * male ("m") and female ("f"). The closed spinner shows only the title in a light font, while the
 * open drop-down also shows the icon for real choices. Callers read the chosen code through getId,
 * which yields "" while the placeholder is selected.
 */
package com.elsarix.gidicab_rider.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.util.ArrayList;
import java.util.List;

public class GenderSpinnerAdapter extends ArrayAdapter {
    List<GenderItem> dataList = new ArrayList<>();
    Context context;

    public GenderSpinnerAdapter(@NonNull Context context) {
        // No backing array is passed to ArrayAdapter, so rows come from dataList through the
        // overridden getCount, getView and getDropDownView.
        super(context, R.layout.layout_spinner_item, R.id.spinnerTitleTV);
        // Position 0 is the prompt; its empty id is what getDropDownView tests to hide the icon,
        // so icon resource 0 is never loaded.
        dataList.add(new GenderItem("", context.getString(R.string.select_gender), 0));
        dataList.add(new GenderItem("m", context.getString(R.string.male), R.drawable.ic_male_24));
        dataList.add(new GenderItem("f", context.getString(R.string.female), R.drawable.ic_female_24));
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_gender_text, parent, false);
        TextView genderTV = row.findViewById(R.id.spinnerTitleTV);
        genderTV.setTypeface(MyApplication.openSansLight);
        genderTV.setText(dataList.get(position).getTitle());
        return row;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_item, parent, false);
        TextView listRowTV = row.findViewById(R.id.spinnerTitleTV);
        AppCompatImageView iconIV = row.findViewById(R.id.spinnerIconIV);
        GenderItem gender = dataList.get(position);
        // Example: position 1 has id "m", length 1, so it gets the regular font and the male icon;
        // position 0 has id "" and gets the light font with the icon gone.
        if (gender.getId().length() > 0) {
            listRowTV.setTypeface(MyApplication.openSansRegular);
            iconIV.setVisibility(View.VISIBLE);
            iconIV.setImageResource(gender.getIconResource());
        } else {
            listRowTV.setTypeface(MyApplication.openSansLight);
            iconIV.setVisibility(View.GONE);
        }
        listRowTV.setText(gender.getTitle());
        return row;
    }

    /**
     * Position must be 0 to 2; any other value throws IndexOutOfBoundsException from the list.
     */
    public String getId(int position) {
        return dataList.get(position).getId();
    }

    class GenderItem {
        private String id;
        private String title;
        private int iconResource;

        public GenderItem(String id, String title, int iconResource) {
            this.id = id;
            this.title = title;
            this.iconResource = iconResource;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconResource() {
            return iconResource;
        }
    }


}
