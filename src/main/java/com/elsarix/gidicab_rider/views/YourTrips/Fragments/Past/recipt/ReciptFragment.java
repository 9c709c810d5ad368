/*
 * Shows the receipt of one past trip. The trip JSON is passed as a string argument by newInstance
 * and parsed back in onCreate. Once the view exists, updateViews fills a RecyclerView with the
 * receipt rows and sets the cab name, a distance and time line, the payment method icon and the
 * card text. The Context saved in onAttach is used for the layout manager, the adapter and Glide.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.recipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReciptFragment extends Fragment {

    /**
     * The trip JSON is stored in the Bundle under this key in its string form.
     */
    private static final String ARG_PARAM1 = "details";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onViewCreated, so this Context is already set when updateViews uses
        // it.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private JSONObject detailsObj = null;
    private RecyclerView reciptRV;
    private ReciptAdapter adapter;
    private Context context;
    private ImageView paymodeIV;
    private JSONObject extraChargeObj;
    private TextView cardNoTV;

    public ReciptFragment() {
        // Required empty public constructor
    }

    /**
     * The JSON goes into the arguments as a string, so a fragment the system rebuilds from its
     * arguments can parse it again in onCreate.
     */
    public static ReciptFragment newInstance(JSONObject detailsObj) {
        ReciptFragment fragment = new ReciptFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, detailsObj.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // If parsing fails, detailsObj stays null, and updateViews then shows an empty
                // list with no trip fields filled.
                detailsObj = new JSONObject(getArguments().getString(ARG_PARAM1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recipt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData(view);
    }

    private void loadData(View view) {

        updateViews(detailsObj, view);
    }

    /**
     * The list and adapter are set up before the null check, so the RecyclerView has an adapter
     * even when there is no trip data.
     */
    private void updateViews(JSONObject detailsObj, View view) {

        reciptRV = view.findViewById(R.id.reciptRV);
        reciptRV.setLayoutManager(new LinearLayoutManager(context));

        adapter = new ReciptAdapter(context);
        reciptRV.setAdapter(adapter);

        if (detailsObj == null) {
            return;
        }

        TextView cabNameTV = view.findViewById(R.id.cabNameTv);
        TextView farePerMin = view.findViewById(R.id.farePerTime);
        paymodeIV = view.findViewById(R.id.paymodeIV);
        cardNoTV = view.findViewById(R.id.cardNoTV);

        cardNoTV.setTypeface(MyApplication.openSansRegular);

        try {
            String paymode = "";
            // A missing key here throws JSONException and ends the whole block. Rows that were
            // already added stay, but later fields such as the cab name are not set.
            JSONArray reciptItems = detailsObj.getJSONArray("receipt_rows");

            for (int i = 0; i < reciptItems.length(); i++) {
                adapter.addObjectItem(reciptItems.getJSONObject(i));
            }

            cabNameTV.setText(detailsObj.getString("cab_short_name"));
            // For example, total_distance "12.5" and total_time "20" give "12.5km /20mins".
            farePerMin.setText(MessageFormat.format("{0}km /{1}mins", detailsObj.getString("total_distance"), detailsObj.getString("total_time")));
            // Without rider_paid_method, neither the card text nor the icon is touched, so both
            // keep their layout defaults.
            if (detailsObj.has("rider_paid_method")) {

                paymode = detailsObj.getString("rider_paid_method");

                // The card line is shown only when card_hash is present, whatever the payment
                // method is.
                if (detailsObj.has("card_hash")) {
                    cardNoTV.setVisibility(View.VISIBLE);
                    cardNoTV.setText(detailsObj.getString("card_hash"));
                } else {
                    cardNoTV.setVisibility(View.GONE);
                }

                // Matching ignores case, so "cash" and "CASH" both pick the cash icon. A method
                // that matches none of the names leaves resId at zero, and no icon is loaded.
                int resId = 0;
                if (paymode.equalsIgnoreCase("Cash")) {
                    resId = R.drawable.cash;
                } else if (paymode.equalsIgnoreCase("Card")) {
                    resId = R.drawable.card;
                } else if (paymode.equalsIgnoreCase("Borrow")) {
                    resId = R.drawable.ic_borrowtrip;
                } else if (paymode.equalsIgnoreCase("Ewallet")) {
                    resId = R.drawable.wallet;
                } else if (paymode.equalsIgnoreCase("BorrowCard")) {
                    resId = R.drawable.ic_borrow_and_card;
                } else if (paymode.equalsIgnoreCase("BorrowEwallet")) {
                    resId = R.drawable.ic_borrow_and_wallet;
                } else if (paymode.equalsIgnoreCase("CardEwalletBorrow")) {
                    resId = R.drawable.ic_borrow_card_wallet;
                } else if (paymode.equalsIgnoreCase("CashEwallet")) {
                    resId = R.drawable.ic_cash_and_wallet;
                } else if (paymode.equalsIgnoreCase("CardEwallet")) {
                    resId = R.drawable.ic_card_and_wallet;
                }

                if (resId != 0) {
                    // Glide first shows a thumbnail at one percent of the full size while the full
                    // drawable loads.
                    Glide.with(context).load(resId).thumbnail(0.01f).into(paymodeIV);
                }
            }

            detailsObj.getJSONObject("fare_array");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
