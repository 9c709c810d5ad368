/*
 * Shows one support-complaint conversation: on start it either opens a new thread from the
 * intent's message_id and trip_id and then loads it, or loads an existing thread by thread_id.
 * Loading fills the header views, replaces the adapter's items with the server's messages and
 * scrolls to the bottom. Any broadcast with the support_message action reloads the thread; the
 * receiver is registered in initViews and unregistered in onDestroy. Sending posts the typed text
 * and, on success, appends a local item without reloading, while isSending blocks a second send
 * until the first one answers.
 */
package com.elsarix.gidicab_rider.views.ComplaintChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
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

public class ComplaintsChatActivity extends CoreActivity {

    private RecyclerView chatRcv;
    private NestedScrollView nestedScrollView;
    private ComplaintsChatAdapter adapter;
    private EditText messageEt;
    private TextView titleTv, driverNameTv, timeTv, statusTv;
    /**
     * Set from the intent for an existing thread, or from the new-thread response; it stays empty
     * until that response arrives, and every later load or send posts it.
     */
    private String threadId = "";
    /**
     * Set just before a send request and cleared in both of its callbacks; onClickSend refuses to
     * send while it is true.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        chatRcv = findViewById(R.id.chatRcv);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        titleTv = findViewById(R.id.titleTv);
        driverNameTv = findViewById(R.id.driverNameTv);
        timeTv = findViewById(R.id.timeTv);
        statusTv = findViewById(R.id.statusTv);
        messageEt = findViewById(R.id.messageEt);
        adapter = new ComplaintsChatAdapter(context);
        chatRcv.setAdapter(adapter);
        chatRcv.setLayoutManager(new LinearLayoutManagerWithSmoothScroll(context));

        // A missing extra counts as false, so the activity then expects a thread_id extra instead.
        final boolean isNew = getIntent().getBooleanExtra("is_new", false);
        if (isNew) {
            _startSupport();
        } else {
            threadId = getIntent().getStringExtra("thread_id");
            _getMessages();
        }

        // Registered after the first load has started, so a broadcast arriving during that load
        // triggers a second, overlapping reload.
        registerReceiver(supportReceiver, new IntentFilter("com.elsarix.gidicab.support_message"));

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(supportReceiver);
        super.onDestroy();
    }

    private void _getMessages() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("thread_id", threadId);
        // Each callback below hides this dialog before doing anything else, so both success and
        // failure dismiss it.
        showProgressD();
        new CustomVolleyRequest(context, "https://app.rideservice.example/android/Passenger/get_thread_chats", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject responseObject) {
                hideProgressD();
                try {
                    // A false status carries the server's message, which is routed through the
                    // same alert path as a network error.
                    if (responseObject.getBoolean("status")) {
                        JSONObject threadDetailsObj = responseObject.getJSONObject("thread_details");
                        titleTv.setText(threadDetailsObj.getString("message"));
                        driverNameTv.setText(threadDetailsObj.getString("text"));
                        timeTv.setText(threadDetailsObj.getString("date"));
                        statusTv.setText("Status: " + threadDetailsObj.getString("status"));

                        JSONArray dataArr = responseObject.getJSONArray("data");
                        // Clearing first makes a reload replace the list instead of appending
                        // duplicates; clear does not redraw, but each addItem in the loop does.
                        adapter.clear();
                        for (int i = 0; i < dataArr.length(); i++) {
                            adapter.addItem(new ComplaintsChatItem(dataArr.getJSONObject(i)));
                        }
                        scrollToEnd();
                    } else {
                        onVolleyError(responseObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply shows a generic message rather than the parser's error.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores the broadcast's contents and always refetches the whole thread, so the server's view
     * replaces any locally appended messages.
     */
    private BroadcastReceiver supportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _getMessages();
        }
    };

    private void _startSupport() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("message_id", getIntent().getStringExtra("message_id"));
        params.put("trip_id", getIntent().getStringExtra("trip_id"));
        showProgressD();
        new CustomVolleyRequest(context, "https://app.rideservice.example/android/Passenger/start_new_support_thread", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject responseObject) {
                hideProgressD();
                try {
                    if (responseObject.getBoolean("status")) {
                        // The new thread's id must be stored before loading, because _getMessages
                        // reads it from this field.
                        threadId = responseObject.getString("thread_id");
                        _getMessages();
                    } else {
                        onVolleyError(responseObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
            }
        });
    }

    private void _sendMessage() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        // The untrimmed text is sent, even though onClickSend checked the trimmed text.
        params.put("message", messageEt.getText().toString());
        params.put("thread_id", threadId);
        isSending = true;
        new CustomVolleyRequest(context, "https://app.rideservice.example/android/Passenger/message_to_support_thread", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject responseObject) {
                isSending = false;
                hideProgressD();
                try {
                    if (!responseObject.getBoolean("status")) {
                        onVolleyError(responseObject.getString("message"));
                    } else {
                        // The sent message is echoed locally as the rider's own item, labelled
                        // "Just now", instead of refetching the thread.
                        ComplaintsChatItem item = new ComplaintsChatItem("Just now", params.get("message"), true);
                        adapter.addItem(item);
                        // Clears the field only if it still holds the sent text, so anything typed
                        // while the request was in flight is kept.
                        if (messageEt.getText().toString().equals(params.get("message")))
                            messageEt.setText("");
                        scrollToEnd();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                isSending = false;
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
            }
        });
    }

    /**
     * Scrolls the outer scroll view so that its last child's bottom edge meets the viewport's
     * bottom.
     */
    private void scrollToEnd() {
        nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int finalHeight = nestedScrollView.getHeight();
                // Waits for a layout in which the view has a real height; the listener then
                // removes itself so it runs once per call.
                if (finalHeight > 0) {
                    nestedScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                    // For example, a child bottom of 2000, bottom padding of 16, height of 800 and
                    // scrollY of 500 give a diff of 716, ending at scrollY 1216, which is 2016
                    // minus 800.
                    int diff = view.getBottom() + nestedScrollView.getPaddingBottom() - finalHeight - nestedScrollView.getScrollY();
                    nestedScrollView.smoothScrollBy(0, diff);
                    nestedScrollView.scrollBy(0, diff);
                }
            }
        });
    }

    public void onClickSend(View view) {
        // Blank or whitespace-only text, and taps made while a send is pending, are ignored.
        if (!messageEt.getText().toString().trim().isEmpty() && !isSending)
            _sendMessage();
    }
}
