/*
 * Shows the help messages available for one past trip and sends a report about that trip to the
 * server. The trip id comes in through newInstance's arguments and is stored before the views
 * exist; loadData then builds the adapter, fetches the preset messages and wires two buttons. Send
 * posts the selected preset's text, while the other button opens a CustomMessageAlert whose typed
 * text comes back through onSendCustomMessage; both routes end in _sendMessage. The list is
 * fetched again on every resume, and each server reply is checked against isAdded before views or
 * resources are touched.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomProgressDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends Fragment implements HelpMessageListener {

    private Context context;
    private PreferenceManager preferenceManager;
    private CustomProgressDialog progressDialog;

    /**
     * Stays empty when the fragment has no arguments; otherwise it is whatever newInstance stored
     * under trip_id, and it is sent with every request.
     */
    private String tripId = "";

    private RecyclerView helpRV;
    private FloatingActionButton sendBT, customMessageBT;
    private TextView noDataTV;

    private HelpAdapter adapter;


    public static HelpFragment newInstance(String tripId) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("trip_id", tripId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tripId = getArguments().getString("trip_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // context comes from onAttach, which runs before this point in the fragment lifecycle, so
        // loadData can use it for the adapter and the preference manager.
        loadData(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the fragment comes back to the foreground, for instance after
        // returning from the chat screen, so thread ids created there show up; on first display
        // this runs in addition to the fetch in loadData.
        _getMessages();
    }

    private void loadData(View  view) {
        preferenceManager = new PreferenceManager(context);
        progressDialog = new CustomProgressDialog(context, view.findViewById(R.id.activityRootView));
        helpRV = view.findViewById(R.id.helpRV);
        sendBT = view.findViewById(R.id.sendBT);
        customMessageBT = view.findViewById(R.id.customMessageBT);
        noDataTV = view.findViewById(R.id.noDataTV);

        adapter = new HelpAdapter(context);
        adapter.setTripId(tripId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        helpRV.setLayoutManager(layoutManager);
        helpRV.setAdapter(adapter);

        // Send reads only the adapter's current selection, so a tap before the reply arrives finds
        // an empty list and gets the invalid_selection toast.
        _getMessages();

        sendBT.setOnClickListener(onClickSendListener);
        customMessageBT.setOnClickListener(onClickCustomMsgListener);
    }

    private View.OnClickListener onClickSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpItem selectedItem = adapter.getSelectedItem();
            if (selectedItem == null) {
                Toast.makeText(context, R.string.invalid_selection, Toast.LENGTH_SHORT).show();
                return;
            }
            _sendMessage(selectedItem.getMessage());
        }
    };

    private View.OnClickListener onClickCustomMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap builds and shows a fresh dialog; the fragment registers itself as listener
            // so the typed text reaches onSendCustomMessage.
            CustomMessageAlert
                    .create(context)
                    .setListener(HelpFragment.this);
        }
    };




    /**
     * Posts user_id, appkey and trip_id and rebuilds the adapter from the data array of the reply.
     * A status of false or an unparsable reply is shown as a toast through onVolleyError.
     */
    private void _getMessages() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripId);
        progressDialog.show();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/get_report_messages", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject responseData) {
                progressDialog.hide();
                adapter.clear();
                // The list is emptied even if the fragment has left its activity, but getString
                // and the views need an attached fragment, so such a late reply stops here.
                if (!isAdded()) return;
                try {
                    if (responseData.getBoolean("status")) {
                        JSONArray jsonArray = responseData.getJSONArray("data");
                        if (jsonArray.length() == 0) {
                            noDataTV.setVisibility(View.VISIBLE);
                        } else {
                            noDataTV.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String message = jsonObject.getString("message");
                            String id = jsonObject.getString("id");
                            // A thread_id of "0" means no chat thread yet: "0" gives threadStarted
                            // false, while "57" gives true and the row later opens the chat for
                            // thread 57.
                            boolean threadStarted = !jsonObject.getString("thread_id").equalsIgnoreCase("0");
                            String threadId = jsonObject.getString("thread_id");

                            adapter.addItem(new HelpItem(id, message, threadStarted, threadId));
                        }
                    } else {
                        // The server's message is shown through the same error path as network
                        // failures.
                        onVolleyError(responseData.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String message) {
                progressDialog.hide();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Posts user_id, appkey and trip_id together with the message text; success only toasts a
     * confirmation and does not reload the list.
     */
    private void _sendMessage(String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripId);
        params.put("message", message);
        progressDialog.show();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/send_incident_report", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject responseData) {
                progressDialog.hide();
                if (!isAdded()) return;
                try {
                    if (responseData.getBoolean("status")) {
                        Toast.makeText(context, R.string.message_has_been_sent_successfully, Toast.LENGTH_SHORT).show();
                    } else {
                        onVolleyError(responseData.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String message) {
                progressDialog.hide();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onSendCustomMessage(String message) {
        _sendMessage(message);
    }


}
