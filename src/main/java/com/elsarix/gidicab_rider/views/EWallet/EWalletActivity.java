/*
 * Shows the rider's wallet balance, its credit and debit totals, and a paged transaction history,
 * all loaded by POST requests whose period comes from a spinner. Choosing a spinner entry,
 * resuming the screen, applying a custom date range and scrolling to the last row each reset or
 * advance the shared paging state (offset, isLoadComplete, isControlInBackground) and then call
 * getEwalletData. Each response updates the three totals. A first page replaces the list, later
 * pages are appended, and offset moves on by limit. The fifth spinner entry shows date pickers
 * instead of loading; pickDate fills the two dates and byCustomDate starts the load.
 */
package com.elsarix.gidicab_rider.views.EWallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EWalletActivity extends CoreActivity {


    private RecyclerView ewalletRcV;
    private TextView noDataTV;
    private EwalletAdapter ewalletAdapter;
    private TextView currentBalanceTV, creditedTV, debitedTV;
    /**
     * Paging window: offset is the start row of the next request and limit is the page size, so
     * with limit 25 the pages start at 0, 25 and 50.
     */
    private int offset = 0, limit = 25;
    /**
     * Set once a page comes back with fewer than limit rows or none at all, so scrolling stops
     * asking for more until a reset clears it.
     */
    private Boolean isLoadComplete = false;

    /**
     * True while a request is in flight; the scroll listener checks it so that reaching the bottom
     * again does not send a second request for the same page.
     */
    private Boolean isControlInBackground = false;
    private TextView fromDate;
    private TextView toDate;
    Button go;
    /**
     * Parsed forms of the chosen dates, used only to check the range order in byCustomDate; the
     * request sends the string forms.
     */
    private Date startDate = null;
    private Date endDate = null;
    private String fromDateString;
    private String toDateString;
    /**
     * Uses the same view id as noDataTV, so both fields refer to one message view.
     */
    private TextView noDataFoundTV;
    View dateSelectContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ewalletmain);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ewallet);
        initViews();

    }

    @Override
    public void initViews() {
        super.initViews();
        ewalletRcV = findViewById(R.id.ewallethistoryRcV);
        noDataTV = findViewById(R.id.no_service_found);
        currentBalanceTV = findViewById(R.id.curBalanceTV);
        creditedTV = findViewById(R.id.creditedTV);
        debitedTV = findViewById(R.id.pendingTV);
        ewalletRcV.setLayoutManager(new LinearLayoutManager(context));
        ewalletAdapter = new EwalletAdapter(context);
        ewalletRcV.setAdapter(ewalletAdapter);
        ewalletRcV.addOnScrollListener(mOnScrollListener);
        fromDate = findViewById(R.id.dateFrom);
        toDate = findViewById(R.id.dateTo);
        noDataFoundTV = findViewById(R.id.no_service_found);
        noDataFoundTV.setTypeface(MyApplication.openSansLight);
        go = findViewById(R.id.wagesBtnGo);
        dateSelectContainer = findViewById(R.id.wageRel1);
        // The date pickers stay hidden until the custom-range spinner entry is chosen.
        dateSelectContainer.setVisibility(View.GONE);

        final Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.ewallet_spinner_items, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Every new choice restarts paging from the first row and clears the end and busy
                // flags before anything is loaded.
                index = pos;
                offset = 0;
                isControlInBackground = false;
                isLoadComplete = false;

                // Positions 0 to 3 map to fixed periods in getEwalletData and load at once;
                // position 4 is the custom range, which waits for byCustomDate.
                if (pos != 4) {
                    dateSelectContainer.setVisibility(View.GONE);
                    spinner.setBackgroundResource(R.drawable.category_drawable);
                    getEwalletData();
                } else {
                    dateSelectContainer.setVisibility(View.VISIBLE);
                    spinner.setBackgroundResource(R.color.white);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Spinner position. getEwalletData reads it to pick the period, and byCustomDate allows a
     * range load only when it is 4.
     */
    private int index = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen reloads from the first page with the current spinner choice.
        offset = 0;
        isLoadComplete = false;

        getEwalletData();

    }

    /**
     * Parses a yyyy-MM-dd string into a Date at midnight in the default time zone; if parsing
     * fails it prints the trace and returns null.
     */
    public Date stringToDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(dateString);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Opens a dialog with a date picker capped at today. On Set, the chosen date is formatted and
     * checked, then stored as the from or to date depending on which view was tapped.
     */
    public void pickDate(final View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final DatePicker picker = new DatePicker(this);
        final Calendar calendar = Calendar.getInstance();
        //set picker max date today
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        picker.setMaxDate(new Date().getTime());
        builder.setView(picker);
        //do nothing while cancel button clicked
        builder.setNegativeButton(getString(R.string.cancel), null);
        //replace textView value while positive button clicked
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // DatePicker months are zero-based, so any month below 9 becomes a zero-padded
                // month+1: March gives getMonth 2 and "03", and October gives 9 and "10". Days
                // under 10 are padded as well, so day 5 gives "05".
                String dateSet = picker.getYear() + "-" + ((picker.getMonth() < 9 ? "0" + (picker.getMonth() + 1) : (picker.getMonth() + 1))) + "-" + (picker.getDayOfMonth() < 10 ? "0" + picker.getDayOfMonth() : picker.getDayOfMonth());
                Date date = stringToDate(dateSet);
                // A second guard besides setMaxDate: a parsed date later than now is rejected with
                // a toast, and nothing is stored.
                if (date.getTime() > new Date().getTime()) {
                    Toast.makeText(EWalletActivity.this, getString(R.string.invalid_date), Toast.LENGTH_SHORT).show();
                } else {
                    // Any view other than the from-date view is treated as the to-date.
                    if (view.getId() == R.id.dateFrom) {
                        fromDateString = dateSet;
                        fromDate.setText(fromDateString);
                        startDate = stringToDate(fromDateString);

                    } else {
                        toDateString = dateSet;
                        toDate.setText(toDateString);
                        endDate = stringToDate(toDateString);

                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Clears the list first. It then loads the custom range only when both dates are set, the end
     * is on or after the start, and the spinner is on the custom entry; otherwise it shows the
     * reason in the message view.
     */
    public void byCustomDate(View view) {
        ewalletAdapter.clear();
        if (startDate == null) {
            showMessage(getString(R.string.please_select_from_date));
        } else if (endDate == null) {
            showMessage(getString(R.string.please_select_to_date));
        } else if ((endDate.after(startDate) || endDate.compareTo(startDate) == 0) && index == 4) {
            offset = 0;
            isControlInBackground = false;
            isLoadComplete = false;
            getEwalletData();
        } else {
            showMessage(getString(R.string.invalid_date_selection));
        }
    }

    /**
     * An empty message falls back to the generic no-data text, and the view is made visible in
     * either case.
     */
    private void showMessage(String message) {
        if (!message.equalsIgnoreCase("")) {
            noDataFoundTV.setText(message);
        } else {
            noDataFoundTV.setText(R.string.no_data_found);
        }
        noDataFoundTV.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the next page when the last row becomes completely visible, unless every row is loaded
     * or a request is already running.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // An empty list has no last row to reach, so it never triggers paging; the first page
            // comes from the spinner, resume or range paths.
            if (recyclerView.getAdapter().getItemCount() != 0) {
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (lastVisibleItemPosition != RecyclerView.NO_POSITION) {
                    if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                        if (!isLoadComplete && !isControlInBackground) {
                            getEwalletData();
                        }
                    }
                }
            }
        }
    };

    public void getEwalletData() {
        isControlInBackground = true;
        // Captured so the callback works from the offset this request was sent with, both to
        // decide whether to replace the list and to compute the next offset.
        final int pageOffset = offset;
        Map<String, String> params = new HashMap<>();
        params.put("offset", offset + "");
        params.put("limit", "" + limit);
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        // Positions 0 to 3 send a named period; position 4 sends no type and uses explicit bounds
        // instead.
        if (index == 0)
            params.put("type", "all");
        else if (index == 1)
            params.put("type", "today");
        else if (index == 2)
            params.put("type", "this_week");
        else if (index == 3)
            params.put("type", "this_month");

        if (index == 4) {
            // Times are appended so the range covers whole days, from 00:00:00 on the first day to
            // 23:59:59 on the last.
            params.put("from_date", fromDateString + " 00:00:00");
            params.put("to_date", toDateString + " 23:59:59");
        }
        showProgressD();
        CustomVolleyRequest customVolleyRequest = new CustomVolleyRequest(context, "https://api.example/android/Passenger/ewallet_history", params);
        customVolleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                // Cleared before parsing, so a JSON error cannot leave the scroll listener
                // blocked.
                isControlInBackground = false;
                try {
                    // When status is false the view is left unchanged, though offset still moves
                    // on below.
                    if (response.getBoolean("status")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        currentBalanceTV.setText(dataObj.getString("balance"));
                        debitedTV.setText(dataObj.getString("debit"));
                        creditedTV.setText(dataObj.getString("credit"));
                        JSONArray historyArrayList = dataObj.getJSONArray("details");
                        // A first-page response replaces any rows from an earlier period or range
                        // instead of appending to them.
                        if (pageOffset == 0)
                            ewalletAdapter.clearList();

                        if (historyArrayList.length() > 0) {
                            // A short page means there are no more rows. With limit 25, a page of
                            // 10 stops further loading, while a full page of 25 lets the next
                            // scroll ask from the next offset.
                            if (historyArrayList.length() < limit)
                                isLoadComplete = true;
                            for (int i = 0; i < historyArrayList.length(); i++) {
                                ewalletAdapter.addItem(new EWalletItem(historyArrayList.getJSONObject(i)));
                            }

                            noDataTV.setVisibility(View.GONE);
                        } else {
                            isLoadComplete = true;
                            // Only an empty first page shows the no-data message; an empty later
                            // page just ends paging.
                            if (offset == 0)
                                showMessage("");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every response, so a first page at 0 moves offset to 25 and the next
                // scroll requests from 25.
                offset = pageOffset + limit;

            }

            @Override
            public void onVolleyError(String msg) {
                // On a network error paging is unblocked but offset does not move, so the next
                // scroll asks for the same page again.
                hideProgressD();
                isControlInBackground = false;
                CustomAlertDialog dialog = new CustomAlertDialog(context);
                dialog.setMessage(msg);
                dialog.setCancelable(false);
                dialog.setOkButton(getString(R.string.ok), null);
                dialog.show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
