/*
 * ArrayAdapter that inflates the given row layout and fills only its countryItemCode view with the
 * item's code, shown without a plus sign.
 */
package com.elsarix.gidicab_rider.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CountryPicker.CountryItem;

/**
 * Country-code list of CustomContactAlert. Each row shows the item's code in countryItemCode,
 * which is the text the list's click handler copies.
 */
public class CountryAdapter extends ArrayAdapter<CountryItem> {

    private int resource;

    public CountryAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so only the text and font are reset for the new position.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView countryItemCode = convertView.findViewById(R.id.countryItemCode);
        countryItemCode.setTypeface(MyApplication.openSansRegular);
        // getItem reads the ArrayAdapter's own list, which starts empty and is filled by add
        // calls, not by the Constants arrays.
        countryItemCode.setText(getItem(position).code);
        return convertView;
    }
}
