/*
 * Builds and immediately shows a non-cancelable dialog listing an extra charge's amount, type,
 * remark and approval status from a JSON object. The constructor inflates the layout, fills it
 * through setUpAlert and calls show, so creating an instance is what displays it. createInstance
 * wraps that and swallows a malformed object.
 */
package com.elsarix.gidicab_rider.views.RideCompleted;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FareDetailsAlert {

    private AlertDialog alertDialog;
    private Context context;

    public FareDetailsAlert(Context context, JSONObject extraChargeObject) throws JSONException {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_extra_charge, null, false);
        builder.setView(view);
        alertDialog = builder.create();
        // Back presses and outside touches are ignored, so the OK button wired in setUpAlert is
        // the only way to close it.
        alertDialog.setCancelable(false);
        // getString throws JSONException if any of the four keys is absent, before anything is
        // shown.
        setUpAlert(view, extraChargeObject.getString("amount"), extraChargeObject.getString("type"),
                extraChargeObject.getString("remark"), extraChargeObject.getString("approve_status"));
        show();
    }

    private void setUpAlert(View view, String amount, String type, String remarks, String approveStatus){
        TextView amountTV = view.findViewById(R.id.amountTV);
        TextView typeTV= view.findViewById(R.id.typeTV);
        TextView remarksTV = view.findViewById(R.id.descriptionTV);
        TextView statusTv= view.findViewById(R.id.statusTV);
        Button okButton = view.findViewById(R.id.buttonOkay);

        amountTV.setText(amount);
        typeTV.setText(type);
        remarksTV.setText(remarks);
        statusTv.setText(approveStatus);

        // Values use the regular face while the field labels below use the light face.
        amountTV.setTypeface(MyApplication.openSansRegular);
        typeTV.setTypeface(MyApplication.openSansRegular);
        remarksTV.setTypeface(MyApplication.openSansRegular);
        statusTv.setTypeface(MyApplication.openSansRegular);
        okButton.setTypeface(MyApplication.openSansRegular);

        ((TextView)view.findViewById(R.id.extraFareTitleTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView)view.findViewById(R.id.amountTitleTV)).setTypeface(MyApplication.openSansLight);
        ((TextView)view.findViewById(R.id.typeTitleTV)).setTypeface(MyApplication.openSansLight);
        ((TextView)view.findViewById(R.id.descriptionTitleTV)).setTypeface(MyApplication.openSansLight);
        ((TextView)view.findViewById(R.id.statusTitleTV)).setTypeface(MyApplication.openSansLight);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    public static void createInstance(Context context, JSONObject jsonObject){
        try {
            new FareDetailsAlert(context, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void show(){
        // Showing a dialog for a finishing activity can fail with a bad window token, so display
        // is skipped then; a context that is not an Activity always shows.
        if(context instanceof Activity && ((Activity)context).isFinishing()) return;
        alertDialog.show();
    }
}
