/*
 * Shows the signed-in rider's past trips as a list that loads in pages of ten from the trip
 * history service as the rider scrolls. onViewCreated builds the list and adapter and asks for the
 * first page. Each response appends rows to the adapter, and a scroll that brings the last row
 * fully into view asks for the next page. The response callbacks and the scroll listener share
 * three fields: offset is the first row asked for, isLoadComplete stops paging once a short or
 * empty page arrives, and isControlInBackground keeps a second request from starting while one is
 * running.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomProgressDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.RideHistory.RideHistoryAdapter;
import com.elsarix.gidicab_rider.views.RideHistory.TripData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onViewCreated, so it is ready when loadData uses it; the
     * host must be an Activity or the cast in onAttach throws.
     */
    private Activity context;
    private RideHistoryAdapter adapter;

    /**
     * offset is the index of the first trip of the page being asked for and moves by limit per
     * page, so pages ask for rows 0, 10, 20 and so on.
     */
    private int offset = 0, limit = 10;
    /**
     * Sent as the type parameter of every history request.
     */
    private String catagory = "all";
    private TextView errorTV;
    /**
     * True once a page came back with fewer than limit trips, meaning no later page exists.
     */
    private Boolean isLoadComplete = false;
    /**
     * True from the moment a request is sent until its success or error callback runs; the scroll
     * listener starts no page while it is set.
     */
    private Boolean isControlInBackground = false;
    private PreferenceManager preferenceManager;
    private CustomProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_past, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData(view);
    }

    /**
     * Builds the list for a fresh view and starts the first request; preferenceManager and
     * progressDialog must be made here before _loadRideHistory uses them.
     */
    private void loadData(View view) {
        preferenceManager = new PreferenceManager(context);
        progressDialog = new CustomProgressDialog(context, view.findViewById(R.id.activityRootView));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Sizes are width-x-height strings for the adapter: with a screen 1080 wide and 180 dp
        // converting to 540, the large size is "1080x540", while the small one is 10 dp narrower
        // and 100 dp high.
        String largeImageSize = width
                + "x"
                + Math.round(Utilities.convertDpToPixel(180, context));
        String smallImageSize = (width - Math.round(Utilities.convertDpToPixel(10, context)))
                + "x"
                + Math.round(Utilities.convertDpToPixel(100, context));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        errorTV = view.findViewById(R.id.errorTV);
        errorTV.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RideHistoryAdapter(context, smallImageSize, largeImageSize);
        // A new view starts again from the first page.
        offset = 0;
        isLoadComplete = false;
        recyclerView.setAdapter(adapter);
        // Every page after the first is requested from this listener.
        recyclerView.addOnScrollListener(mOnScrollListener);
        errorTV.setTypeface(MyApplication.openSansRegular);
        _loadRideHistory();
    }

    /**
     * Sends one page request for the current offset and limit; callers must set offset first,
     * since the callbacks read it again to tell the first page from later ones.
     */
    private void _loadRideHistory() {
        showProgress();
        isControlInBackground = true;
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("offset", offset + "");
        params.put("limit", limit + "");
        params.put("type", catagory);
        new CustomVolleyRequest(context, "https://app.backend.example/android/Passenger/triphistory", params, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject jsonObject) {
                isControlInBackground = false;
                hideProgress();
                // If the fragment was detached while the request ran, the response is dropped, but
                // only after the progress dialog is hidden.
                if (!isAdded()) return;
                try {
                    if (jsonObject.getBoolean("status")) {
                        JSONArray dataArr = jsonObject.getJSONArray("data");
                        int length = dataArr.length();
                        if (length == 0) {
                            // An empty later page only ends paging; the text is for no trips at all.
                            isLoadComplete = true;
                            if (offset == 0) {
                                errorTV.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A short page is the last one: with 25 trips the pages at offset 0
                            // and 10 bring 10 each and the page at 20 brings 5, which ends paging;
                            // with exactly 20 trips the page at 20 comes back empty instead.
                            if (length < limit) {
                                isLoadComplete = true;
                            }

                            String tripid;
                            String date;
                            String fare;
                            String encodedPolyLine;
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = dataArr.getJSONObject(i);
                                tripid = obj.getString("unique_id");
                                date = obj.getString("start_time");
                                // Each row needs unique_id, start_time, total_fare and direction,
                                // and a missing key throws so the catch below drops the rest of
                                // the page; the fare gets a currency sign and a space in front.
                                fare = "\u20A6 " + obj.getString("total_fare");
                                encodedPolyLine = obj.getString("direction");
                                adapter.addItem(new TripData(tripid, encodedPolyLine, Utilities.getFormatedDate(date), fare,obj));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Failures are reported only for the first page. A failed later page is
                        // not reported to the rider, and is asked for again on the next scroll.
                        if (offset == 0) {
                            showExitDialog(jsonObject.getString("message"));
                        } else {
                            offset = offset - limit;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                isControlInBackground = false;
                hideProgress();
                // Network errors follow the same rule as a false status: a dialog for the first
                // page, a rolled-back offset for later ones.
                if (offset == 0) {
                    showExitDialog(error);
                } else {
                    // Undoing the step taken by the scroll listener keeps offset equal to the
                    // number of trips loaded, so the retry asks for the same page.
                    offset = offset - limit;
                }
            }
        });
    }

    /**
     * Builds an alert holding the message, whose Ok button dismisses it.
     */
    private void showExitDialog(String alertMsg) {
        final CustomAlertDialog alertdialog = new CustomAlertDialog(context);
        alertdialog.setMessage(alertMsg);
        alertdialog.setOkButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
            }
        });
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // An empty list starts nothing from scrolling; the first page comes from loadData.
            if (recyclerView.getAdapter().getItemCount() != 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // NO_POSITION means no row is fully visible; otherwise a load is due only when the
                // fully visible row is the last one.
                if (lastCompletelyVisibleItemPosition != RecyclerView.NO_POSITION && lastCompletelyVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                    if (!isLoadComplete) {
                        if (!isControlInBackground) {
                            // offset moves before the request because the request reads it, e.g.
                            // after the first page it goes from 0 to 10.
                            offset = offset + limit;
                            _loadRideHistory();
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
    }


    /**
     * The isShowing check lets this run for every page request without showing the dialog twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();

    }

    /**
     * Both callbacks call this, so it must tolerate a dialog that is already hidden.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.hide();
    }
}
