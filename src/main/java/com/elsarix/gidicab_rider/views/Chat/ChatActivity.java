/*
 * Shows the rider's chat screen for one trip. In onCreate it reads the trip id and the is_support
 * flag from the launching intent, loads past messages from one of two server calls, then registers
 * local broadcast receivers for live messages. Loaded, sent and received messages all go through
 * ChatAdapter.addItem, and the newest is shown at the bottom. A typed message is added to the list
 * only after the server answers with a true status. A trip-started or trip-cancelled broadcast
 * closes the screen, and onDestroy unregisters the three receivers that onCreate registered.
 */
package com.elsarix.gidicab_rider.views.Chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * preferenceManager, context, showProgressD and hideProgressD are not declared here; they come
 * from CoreActivity or above it.
 */
public class ChatActivity extends CoreActivity {

    private RecyclerView chatRV;
    private ChatAdapter chatAdapter;
    private TextView messageET;
    private ImageView sendBtn;
    /**
     * Trip id sent with every request and compared, ignoring case, with the trip_id extra of each
     * incoming chat broadcast; onCreate takes it from the tripId intent extra.
     */
    private String tripID;
    /**
     * Chooses the history call made in onCreate: true loads the support conversation through
     * _supportHistory, false loads the driver chat through _chatHistory.
     */
    private boolean isFromSupport = false;
    /**
     * Kept as a field so the network callbacks can later replace the title with the driver_name
     * the server returns.
     */
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //initializing toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.app_name));
        tripID = "";
        Utilities.setCustomTitleFont(this, toolbar);

        chatAdapter = new ChatAdapter(this);
        isFromSupport = getIntent().getBooleanExtra("is_support", false);
        tripID = getIntent().getStringExtra("tripId");
        // The title is set three times: the app name first, then the driver_name extra if present,
        // then the server's driver_name once history loads, so the last one wins.
        if (getIntent().hasExtra("driver_name"))
            actionBar.setTitle(getIntent().getStringExtra("driver_name"));

        // starting initialization of views of activity
        initViews();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // field.
        linearLayoutManager.setStackFromEnd(true);
        chatRV.setLayoutManager(linearLayoutManager);
        chatRV.setAdapter(chatAdapter);

        // function call to get chat-history from the server
        if (!isFromSupport)
            _chatHistory();
        else
            _supportHistory();
        // Registered after the views and adapter exist, because chatReceiver writes into both;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
        ContextCompat.registerReceiver(this, chatReceiver, new IntentFilter("chat.gidicab"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, tripStartedReceiver, new IntentFilter("trip_started?!"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, tripCancelledReceiver, new IntentFilter("trip_cancelled?!"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // initializing view of this activity
        chatRV = findViewById(R.id.chatRecyclerView);
        messageET = findViewById(R.id.chatET);
        sendBtn = findViewById(R.id.sendBtn);

        // setting typeface to the view of this activity
        messageET.setTypeface(MyApplication.openSansLight);

        sendBtn.setOnClickListener(onSentClickListener);
    }

    // onClickListener for sent button clicked
    private View.OnClickListener onSentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a zero-length string is rejected; text made only of spaces counts as non-empty
            // and is sent.
            String message = messageET.getText().toString();

            // checking for empty message
            if (message.length() == 0) {
                Toast.makeText(ChatActivity.this, getString(R.string.plz_enter_something), Toast.LENGTH_SHORT).show();
                return;
            }

            // function call to send message to the driver
            messageET.setText("");
            _sendMessage(message);

        }
    };

    // function to send message to the driver
    private void _sendMessage(final String message) {

        // building parameters to send to the server to send message to the driver
        Map<String, String> params = new HashMap<>();
        // The appkey and user id identify the rider in all three requests, though the driver
        // history call names the id userid rather than user_id.
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("msg", message);
        params.put("user_id", preferenceManager.getUserId());
        params.put("trip_id", tripID);

        // executing the volley request to send message to the driver
        new CustomVolleyRequest(this, "https://app.ridehail.example/android/Passenger/send_msg_to_driver", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {

                try {
                    hideProgressD();

                    // checking status of the response to send message to the driver
                    if (result.getBoolean("status")) {

                        // checking for pending status
                        if (result.has("pending") && result.getBoolean("pending")) {
                            Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
                        }

                        // adding item to the list of chat items
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                        String currentTime = simpleDateFormat.format(new Date());
                        chatAdapter.addItem(new ChatItem(ChatItem.SEND, currentTime, message));
                        // After a fifth message the last index is 4; the scroll targets that
                        // index, and notifyDataSetChanged then redraws the list.
                        chatRV.smoothScrollToPosition(chatAdapter.getSize() - 1);
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        onVolleyError(result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // function to get chat history of the trip
    private void _chatHistory() {

        // building parameters to get chat history of the trip
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("trip_id", tripID);

        // showing progressDialog
        showProgressD();

        // executing volley request to get chat history of the trip
        new CustomVolleyRequest(this, "https://app.ridehail.example/android/Passenger/trip_chat_history", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {

                // Hidden first in both callbacks, matching the showProgressD call made before the
                // request.
                hideProgressD();

                try {
                    // checking status to get the chat history of the trip
                    if (result.getBoolean("status")) {
                        JSONArray jsonArray = result.getJSONArray("data");

                        //setting title~driver_name to the toolbar
                        if (result.has("driver_name")) {
                            String driverName = result.getString("driver_name");
                            actionBar.setTitle(driverName);
                        }

                        // adding all items of this resultant jsonArray to the list of chat items
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String message = jsonObject.getString("message");
                            // Only the first element of the array returned by
                            // Utilities.getDateTime is shown as the item's time.
                            String[] dateTime = Utilities.getDateTime(jsonObject.getString("date_time"));
                            // A row whose passenger_id is the string 0 is drawn as sent, and any
                            // other value as received.
                            int chatType = jsonObject.getString("passenger_id").equalsIgnoreCase("0") ? ChatItem.SEND : ChatItem.RECEIVED;
                            chatAdapter.addItem(new ChatItem(chatType, dateTime[0], message));
                        }

                        // notifying to the adapter that data-set has been changed
                        chatAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
            }
        });
    }

    /**
     * Loads the support conversation for the trip; unlike _chatHistory it sends user_type
     * passenger with user_id, and it picks each row's side from its usertype field.
     */
    private void _supportHistory() {

        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripID);
        params.put("user_type", "passenger");
        params.put("user_id", preferenceManager.getUserId());

        showProgressD();

        new CustomVolleyRequest(this, "https://app.ridehail.example/android/Passenger/get_chat_history", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                hideProgressD();
                try {
                    if (result.getBoolean("status")) {
                        JSONArray jsonArray = result.getJSONArray("data");

                        //setting title~driver_name to the toolbar
                        if (result.has("driver_name")) {
                            String driverName = result.getString("driver_name");
                            actionBar.setTitle(driverName);
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String message = jsonObject.getString("message");
                            String[] dateTime = Utilities.getDateTime(jsonObject.getString("date_time"));

                            // Rows whose usertype equals passenger, ignoring case, are drawn as
                            // sent; every other sender is drawn as received.
                            if (jsonObject.getString("usertype").equalsIgnoreCase("passenger")) {
                                chatAdapter.addItem(new ChatItem(ChatItem.SEND, dateTime[0], message));
                            } else {
                                chatAdapter.addItem(new ChatItem(ChatItem.RECEIVED, dateTime[0], message));
                            }
                        }
                        chatAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
            }
        });
    }

    // broadcast-receiver to receive message sent from the driver
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // checking trip-id to add message to the activity
            String tripId = intent.getStringExtra("trip_id");
            // Broadcasts for other trips are dropped before anything else runs, so no second
            // broadcast is sent and no notification is cancelled for them.
            if (!tripId.equalsIgnoreCase(tripID))
                return;

            // Sends a second broadcast with no extras before the message is added to the list.
            sendBroadcast(new Intent("message_recieved_from_chat!"));

            // adding message to the adapter of chat activity
            String message = intent.getStringExtra("message");
            // As in the history calls, only the first element of the parsed time is shown.
            String[] dateTime = Utilities.getDateTime(intent.getStringExtra("time"));
            chatAdapter.addItem(new ChatItem(ChatItem.RECEIVED, dateTime[0], message));
            chatAdapter.notifyDataSetChanged();
            chatRV.smoothScrollToPosition(chatAdapter.getSize() - 1);

            //removing received message notification
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancel takes a notification id, so only the notification posted with id 145 is
            // cleared.
            mNotificationManager.cancel(145);
        }
    };

    // broadcast receiver to close the chat when the trip is cancelled
    private BroadcastReceiver tripCancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the chat on any trip-cancelled broadcast, without checking which trip it
            // names.
            finish();
        }
    };

    // broadcast receiver to close the chat when the trip is started
    private BroadcastReceiver tripStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the chat on any trip-started broadcast, again without comparing trip ids.
            finish();
        }
    };

    // handling toolbar home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // onBackPressed closes the screen; the call to super below still runs, and its result
            // is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // un-registering broadcast receivers
        try {
            // All three calls share one try block: an exception from one skips the calls after it
            // and is only logged.
            unregisterReceiver(chatReceiver);
            unregisterReceiver(tripStartedReceiver);
            unregisterReceiver(tripCancelledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
