/*
 * Shows the rider's support threads as a list that loads from the server in pages of limit rows as
 * the user scrolls. initViews wires the adapter and scroll listener and fetches the first page.
 * Each later page is requested by the scroll listener, which first advances offset by limit. The
 * fields offset, isLoadComplete and isControlInBackground are shared by the listener, the request
 * callbacks and onActivityResult. onActivityResult reloads from the first page whenever an
 * activity started from this screen, such as a thread opened from a row, returns.
 */
package com.elsarix.gidicab_rider.views.SupportMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportMessagesActivity extends CoreActivity {

    private SupportMessagesAdapter supportMessagesAdapter;
    private RecyclerView supportRcv;
    private TextView errorTV;
    /**
     * offset is the index of the first row requested and moves in steps of limit, so pages start
     * at 0, 10, 20 and so on.
     */
    private int offset = 0, limit = 10;
    /**
     * isLoadComplete stops paging once a short page arrives. isControlInBackground blocks a second
     * request while one is in flight, since onScrolled fires many times during one scroll.
     */
    private Boolean isLoadComplete = false, isControlInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_messages);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The up arrow this shows is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        supportMessagesAdapter = new SupportMessagesAdapter(context);
        supportRcv = findViewById(R.id.supportRcv);
        errorTV = findViewById(R.id.errorTV);
        supportRcv.setAdapter(supportMessagesAdapter);
        supportRcv.setLayoutManager(new LinearLayoutManager(context));
        supportRcv.addOnScrollListener(mOnScrollListener);
        _getMessages();
    }

    /**
     * Runs for every request code and result code, so any return here, including the thread screen
     * the adapter starts with code 500, reloads the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Offset and the end-of-list flag must be reset and rows cleared before the request,
        // otherwise the reload would start mid-list, stop after its first page or duplicate rows
        // already shown.
        offset = 0;
        isLoadComplete = false;
        supportMessagesAdapter.clear();
        _getMessages();
    }

    private void _getMessages() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("appkey", preferenceManager.getAppKey(true));
        hashMap.put("user_id", preferenceManager.getUserId());
        hashMap.put("offset", String.valueOf(offset));
        hashMap.put("limit", String.valueOf(limit));
        // Set before sending so the scroll listener cannot start an overlapping request; both
        // callbacks clear it.
        isControlInBackground = true;
        showProgressD();
        new CustomVolleyRequest(context, "https://app.example/android/Passenger/get_help_threads", hashMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject j) {
                hideProgressD();
                isControlInBackground = false;
                try {
                    // A false status goes to the error path, which shows the server's message and
                    // steps offset back.
                    if (j.getBoolean("status")) {
                        JSONArray dataArray = j.getJSONArray("data");
                        // A page shorter than limit means the server has no more rows: for
                        // example, 7 rows with limit 10 ends paging. A full page of exactly 10
                        // leaves paging on, so the end is found only when a later request returns
                        // fewer rows, possibly zero.
                        if (dataArray.length() < limit)
                            isLoadComplete = true;
                        SupportMessageItem supportMessageItem;
                        for (int i = 0; i < dataArray.length(); i++) {
                            supportMessageItem = new SupportMessageItem(dataArray.getJSONObject(i));
                            supportMessagesAdapter.addItem(supportMessageItem);
                        }
                        // Checked after adding, so the empty message shows only when the list as a
                        // whole is empty, not when just the latest page is.
                        if (supportMessagesAdapter.getItemCount() == 0)
                            errorTV.setVisibility(View.VISIBLE);
                        else errorTV.setVisibility(View.GONE);
                    } else onVolleyError(j.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is reported through the same error path, which also steps
                    // offset back. Rows parsed before the failing item stay in the list.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMsg) {
                hideProgressD();
                isControlInBackground = false;
                // A failed later page is asked for again on the next scroll.
                if (offset > 0)
                    offset = offset - limit;
                CustomAlertDialog.makeSimpleAlert(context, null, errorMsg);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the toolbar up arrow, leaves the screen as Back does.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // Requests the next page once the last item is fully visible.
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Skipped while the list is empty, so an empty first page never starts paging.
            if (recyclerView.getAdapter().getItemCount() != 0) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Fires only when the final row is wholly on screen.
                if (lastVisibleItemPosition != RecyclerView.NO_POSITION && (lastVisibleItemPosition == (recyclerView.getAdapter().getItemCount() - 1))) {
                    if (!isLoadComplete && !isControlInBackground) {
                        // offset is advanced before the request so that it names the page being
                        // fetched; the error callback undoes this step.
                        offset += limit;
                        _getMessages();
                    }
                }
            }
        }
    };
}
